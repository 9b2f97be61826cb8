/*
 * Scheduled task that purges old log rows using one cutoff instant, computed once from the "days"
 * parameter. It deletes operation log rows by optime, then the AP and AR RPA settlement logs by
 * starttime, logging each count; an exception in one delete skips the later ones.
 */
package kd.fi.ap.business.task;

import java.text.MessageFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class OpLogCleanTask extends AbstractTask {
	private static final Log LOGGER = LogFactory.getLog(AbstractTask.class);
	private static final String OP_LOG_ENTITY = "ap_oplog";
	private static final String DAYS = "days";

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
		LOGGER.info("--begin execute clean task--");
		// The "days" value must be a String holding an integer: a missing key makes parseInt
		// throw, and a negative number moves the cutoff into the future.
		final int days = Integer.parseInt((String)params.get(DAYS));
		// records at or before this instant are removed
		Instant endTime = Instant.now().minus(Duration.ofDays(days));
		// With days=30, the cutoff is thirty days before now, and rows with optime up to and
		// including it match.
		QFilter endTimeFilter = new QFilter("optime", "<=", Date.from(endTime));
		QFilter[] filters = {endTimeFilter};
		int deletedRows = DeleteServiceHelper.delete(OP_LOG_ENTITY, filters);
		LOGGER.info(MessageFormat.format("--end execute clean task,deleted rows : {0}:--",deletedRows));
		
		// Reuses endTime so all three deletes share the same cutoff.
		int deletedApRpaLogRows = DeleteServiceHelper.delete("ap_rpa_settlelog", new QFilter[]{new QFilter("starttime", "<=", Date.from(endTime))});
		LOGGER.info(MessageFormat.format("--end execute clean deletedApRpaLogRows,deleted rows : {0}:--",deletedApRpaLogRows));
		
		int deletedArRpaLogRows = DeleteServiceHelper.delete("ar_rpa_settlelog", new QFilter[]{new QFilter("starttime", "<=", Date.from(endTime))});
		LOGGER.info(MessageFormat.format("--end execute clean deletedArRpaLogRows,deleted rows : {0}:--",deletedArRpaLogRows));	
	}
}
