/*
 * Runs one job against data loaded into DataStore. It reads the data file, turns the arguments
 * after the job name into a key-value map, and passes that map to the service chosen by job name.
 * The load has to come before run, because the services read their bills from the store. A
 * successful run prints the store as JSON and then the sent messages. A failed run prints the
 * stack trace and the messages, exits with status 1 and does not print the store.
 */
import java.io.FileReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.db.DataStore;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.fi.ap.business.invoice.CoordinationInvoiceService;
import kd.fi.ap.business.invoice.delinv.IInvoiceEntryDeleteService;
import kd.fi.ap.business.pojo.InvEntryDeleteParam;
import kd.fi.ap.business.task.OpLogCleanTask;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;

/**
 * The start: does the platform's part for one job. Usage: DATA.json JOB key=value...
 * Loads the data file into the store, runs the job, prints the store as JSON on standard output
 * and the messages sent on standard error.
 */
public class Start {

    public static void main(String[] args) throws Exception {
        // Fewer than two arguments means the data file or the job name is absent; exit status 2
        // keeps this apart from a failed job, which exits with 1.
        if (args.length < 2) {
            System.err.println("usage: DATA.json coordinate|articulate|deleteinvrow|oplogclean key=value...");
            System.exit(2);
        }
        Map<String, String> params = new HashMap<>();
        // Each argument splits at its first '=', so "bills=10:7+8" gives key "bills" and value
        // "10:7+8", and a value may itself contain '='. An argument without '=' makes substring
        // throw before anything loads, and a repeated key keeps its last value.
        for (String arg : Arrays.copyOfRange(args, 2, args.length)) {
            params.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
        }
        try (Reader reader = new FileReader(args[0])) {
            DataStore.load(reader);
        }
        // On any exception the messages sent so far are still printed, but the store is not.
        try {
            run(args[1], params);
        } catch (Exception e) {
            e.printStackTrace();
            printMessages();
            System.exit(1);
        }
        System.out.println(DataStore.toJson());
        printMessages();
    }

    private static void run(String job, Map<String, String> params) {
        switch (job) {
            case "coordinate":
                Map<String, Object> coordinateParam = new HashMap<>(params);
                // Only orgid becomes a Long, and a non-numeric value throws NumberFormatException;
                // every other value is passed on as the String given.
                if (params.containsKey("orgid")) {
                    coordinateParam.put("orgid", Long.valueOf(params.get("orgid")));
                }
                new CoordinationInvoiceService().coordinationInvoice(coordinateParam);
                break;
            case "articulate":
                // Without an ids argument the service gets an empty list.
                new CoordinationInvoiceService().articulate(longs(params.getOrDefault("ids", "")));
                break;
            case "deleteinvrow":
                // The delete service is looked up through the factory by the enum's value and cast
                // to the interface.
                IInvoiceEntryDeleteService deleteService = (IInvoiceEntryDeleteService) ArApServiceAPIFactory
                        .getService(ApInvoiceServiceEnum.FINAPDELETEINVROW.getValue());
                deleteService.deleteInvoiceRow(deleteParam(params));
                break;
            case "oplogclean":
                // The task gets a fresh RequestContext and its own copy of params.
                new OpLogCleanTask().execute(new RequestContext(), new HashMap<>(params));
                break;
            default:
                throw new IllegalArgumentException("unknown job: " + job);
        }
    }

    /** bills=BILL:INV+INV,BILL:INV, operatekey=KEY and the flags of the param by their lower-case names. */
    private static InvEntryDeleteParam deleteParam(Map<String, String> params) {
        // Example: bills=10:7+8,11:9 gives {10=[7,8], 11=[9]}. An absent bills argument, or an
        // empty segment from a doubled or trailing comma, is skipped. A segment without ':'
        // throws, and a repeated bill id keeps its last invoice set.
        Map<Long, Set<Long>> bill4InvoiceMap = new HashMap<>();
        for (String bill : params.getOrDefault("bills", "").split(",")) {
            if (!bill.isEmpty()) {
                bill4InvoiceMap.put(Long.valueOf(bill.split(":")[0]),
                        new HashSet<>(longs(bill.split(":")[1].replace('+', ','))));
            }
        }
        InvEntryDeleteParam deleteParam = new InvEntryDeleteParam();
        deleteParam.setBill4InvoiceMap(bill4InvoiceMap);
        // Without operatekey the param gets null.
        deleteParam.setOperateKey(params.get("operatekey"));
        // Absent flags take the param's own defaults: save and deleteinvrow true, the rest false.
        // parseBoolean reads any text other than "true", in any case, as false.
        deleteParam.setOnlyReleaseAmt(Boolean.parseBoolean(params.getOrDefault("onlyreleaseamt", "false")));
        deleteParam.setSave(Boolean.parseBoolean(params.getOrDefault("save", "true")));
        deleteParam.setBillClose(Boolean.parseBoolean(params.getOrDefault("billclose", "false")));
        deleteParam.setDeleteInvRow(Boolean.parseBoolean(params.getOrDefault("deleteinvrow", "true")));
        deleteParam.setNotDeleteBOTP(Boolean.parseBoolean(params.getOrDefault("notdeletebotp", "false")));
        return deleteParam;
    }

    /**
     * Splits on commas, trims and skips blanks, so " 1, ,2" gives [1, 2] and "" gives an empty
     * list; a non-numeric item throws NumberFormatException.
     */
    private static List<Long> longs(String text) {
        List<Long> values = new ArrayList<>();
        for (String value : text.split(",")) {
            if (!value.trim().isEmpty()) {
                values.add(Long.valueOf(value.trim()));
            }
        }
        return values;
    }

    /**
     * Each sent message goes to standard error as its user ids and title, with the content on an
     * indented second line.
     */
    private static void printMessages() {
        for (MessageInfo message : MessageCenterServiceHelper.getSentMessages()) {
            System.err.println("message to " + message.getUserIds() + ": " + message.getTitle() + "\n  "
                    + message.getContent());
        }
    }
}
