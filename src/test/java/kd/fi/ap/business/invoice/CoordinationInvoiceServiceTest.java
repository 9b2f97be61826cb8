/*
 * Tests invoice coordination against the example data store. Each test passes a coordinate-type
 * notification map of status, org, code and number to coordinationInvoice. It then reads back the
 * AP bills' invoice rows, BOTP relations, match records and sent messages. Every test starts from
 * freshly loaded data with the invoice-cloud switch property set to "true", which tearDown clears.
 * As the tests show, status "0" leads to assignment and "3" and "6" lead to write-off; the
 * remaining tests cover rejection rules, rollback, disabled configuration, locking by another
 * transaction and articulate.
 */
package kd.fi.ap.business.invoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DataStore;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.fi.ap.TestData;
import kd.fi.arapcommon.service.concurrency.ConcurrencyCtrlUtil;

public class CoordinationInvoiceServiceTest {

    /**
     * Write-off type id carried by a match record between two AP bills, as checked in
     * articulatesCoordinateAdjustBills.
     */
    private static final long FINAP_FINAP_TYPE = 1893666267970144256L;

    /**
     * JUnit 4 creates a new test-class instance for each test, so each test gets its own service.
     */
    private final CoordinationInvoiceService service = new CoordinationInvoiceService();

    @Before
    public void setUp() throws Exception {
        // Reloads the store and clears sent messages, so no test sees another's writes or
        // messages.
        TestData.load();
        // Coordination runs only when this property is exactly "true";
        // parameterOffOrConfigNotTrueDoesNothing shows that "TRUE" does nothing.
        System.setProperty("invoicecloud.invoicecloudxh", "true");
    }

    @After
    public void tearDown() {
        // Cleared so the switch does not leak into other test classes running in the same JVM.
        System.clearProperty("invoicecloud.invoicecloudxh");
    }

    /**
     * Builds the notification the service reads; org 100 and biztype "coordinate" are the same in
     * every test.
     */
    private Map<String, Object> param(String status, String code, String no) {
        Map<String, Object> param = new HashMap<>();
        param.put("invoicestatus", status);
        param.put("orgid", 100L);
        param.put("invoicecode", code);
        param.put("invoiceno", no);
        param.put("biztype", "coordinate");
        return param;
    }

    /**
     * Finds an invoice by serial number, because coordination creates it with an id chosen at run
     * time; gives null if there is none.
     */
    private DynamicObject invoiceBySerialNo(String serialNo) {
        return DataStore.records("ap_invoice").stream().filter(inv -> serialNo.equals(inv.getString("serialno")))
                .findFirst().orElse(null);
    }

    /**
     * Each invoice row as invid:srctype:usedamt, with trailing zeros stripped so that 226.00 reads
     * 226.
     */
    private List<String> rows(long billId) {
        return TestData.get("ap_finapbill", billId).getDynamicObjectCollection("inventry").stream()
                .map(row -> row.getLong("invid") + ":" + row.getString("i_srctype") + ":"
                        + row.getBigDecimal("i_usedamt").stripTrailingZeros().toPlainString())
                .collect(Collectors.toList());
    }

    /**
     * True when a BOTP relation has the invoice as source and the bill as target.
     */
    private boolean hasRelation(long invoiceId, long billId) {
        return DataStore.records("botp_relation").stream().anyMatch(rel -> rel.getLong("srcbillid") == invoiceId
                && rel.getLong("tarbillid") == billId);
    }

    /**
     * Match records with any entry row that names the bill on either side.
     */
    private List<DynamicObject> records(long billId) {
        return DataStore.records("ap_matchrecord_verify").stream()
                .filter(rec -> rec.getDynamicObjectCollection("entry").stream()
                        .anyMatch(row -> row.getLong("billid") == billId || row.getLong("assbillid") == billId))
                .collect(Collectors.toList());
    }

    @Test
    public void coordinatesANormalInvoiceOntoTheApBillsOfItsArBills() {
        // Code 044001 with number 10000001 is the pool invoice that comes back under serial
        // SN10000001.
        service.coordinationInvoice(param("0", "044001", "10000001"));

        DynamicObject invoice = invoiceBySerialNo("SN10000001");
        assertEquals("C", invoice.getString("billstatus"));
        assertTrue(invoice.getBoolean("isreffin"));
        DynamicObjectCollection entry = invoice.getDynamicObjectCollection("entry");
        assertEquals("SO-701", entry.get(0).getString("corebillno"));
        assertEquals("SO-703", entry.get(1).getString("corebillno"));
        long invId = invoice.getLong("id");
        // route 1 (generated from the AR bill, submitted), route 2 (generated the AR bill, audited), a draft
        assertEquals(Collections.singletonList(invId + ":coordinateinvoice:226"), rows(801));
        assertEquals(Collections.singletonList(invId + ":coordinateinvoice:226"), rows(802));
        assertEquals(Collections.singletonList(invId + ":coordinateinvoice:0"), rows(803));
        assertEquals(0, TestData.get("ap_finapbill", 801).getBigDecimal("uninvoicedamt").signum());
        assertTrue(hasRelation(invId, 801) && hasRelation(invId, 802) && !hasRelation(invId, 803));
        // Articulating the coordinated bills: 811 takes the invoice, 812 is matched with 802
        assertEquals(Collections.singletonList(invId + ":coordinateinvoice:50"), rows(811));
        assertTrue(TestData.get("ap_finapbill", 812).getBoolean("hadwrittenoff"));
    }

    @Test
    public void rejectsBillsWithOtherInvoiceRowsOtherCurrencyOrWrongStatus() {
        // 801 is generated from its AR bill and must not be audited yet
        TestData.get("ap_finapbill", 801).set("billstatus", "C");

        // Per the test name, 804 already has another invoice row and 805 another currency; with
        // 801 now audited, only 802 still takes the invoice.
        service.coordinationInvoice(param("0", "044001", "10000001"));

        assertEquals(Collections.singletonList("3021:invoicecollect:226"), rows(804));
        assertTrue(rows(805).isEmpty() && rows(801).isEmpty());
        assertEquals(1, rows(802).size());
        // One message to users 11, 14 and 15, compared after sorting so that the order of user ids
        // does not matter.
        assertEquals(Collections.singletonList(Arrays.asList(11L, 14L, 15L)),
                TestData.messagedUsers().stream().map(users -> users.stream().sorted().collect(Collectors.toList()))
                        .collect(Collectors.toList()));
        // The message names the rejected bill AP-804.
        assertTrue(MessageCenterServiceHelper.getSentMessages().get(0).getContent().contains("AP-804"));
    }

    @Test
    public void invoiceMissingFromThePoolMessagesCreatorsAndRollsBack() {
        // A JSON snapshot of the whole store; comparing it after the failed call proves nothing
        // was written.
        String before = DataStore.toJson();

        // This code and number are not in the invoice pool, so the service throws KDBizException.
        assertThrows(KDBizException.class, () -> service.coordinationInvoice(param("0", "044003", "30000001")));

        assertEquals(before, DataStore.toJson());
        // The message to users 11 and 12 is still in the sent list after the rollback.
        assertEquals(Arrays.asList(11L, 12L), TestData.messagedUsers().get(0).stream().sorted()
                .collect(Collectors.toList()));
    }

    @Test
    public void parameterOffOrConfigNotTrueDoesNothing() {
        String before = DataStore.toJson();
        // Upper-case "TRUE" counts as off, so the store stays unchanged.
        System.setProperty("invoicecloud.invoicecloudxh", "TRUE");
        service.coordinationInvoice(param("0", "044001", "10000001"));
        assertEquals(before, DataStore.toJson());

        System.setProperty("invoicecloud.invoicecloudxh", "true");
        // With the switch on again, turning off ap_023 on parameter record 110 also stops the run.
        TestData.get("ap_parameter", 110).set("ap_023", false);
        before = DataStore.toJson();
        service.coordinationInvoice(param("0", "044001", "10000001"));
        assertEquals(before, DataStore.toJson());
        // Neither disabled run sends a message.
        assertTrue(MessageCenterServiceHelper.getSentMessages().isEmpty());
    }

    @Test
    public void writesOffARedFlushedInvoice() {
        // The red-flushed invoice leaves bill 824 and becomes status 3, no longer referenced and
        // waiting for sync; only user 24 is messaged.
        service.coordinationInvoice(param("3", "044002", "20000002"));

        assertTrue(rows(824).isEmpty());
        DynamicObject invoice = TestData.get("ap_invoice", 3002);
        assertEquals("3", invoice.getString("invoicestatus"));
        assertFalse(invoice.getBoolean("isreffin"));
        assertEquals("waitsynchro", invoice.getString("synstatus"));
        assertEquals(Collections.singletonList(Collections.singletonList(24L)), TestData.messagedUsers());
    }

    @Test
    public void writeOffSkipsBillsWithOpenAdjustBillsAndDeletesOnlyFromDrafts() {
        // 822's adjust bill is written off, 821's is not
        TestData.get("ap_finapbill", 832).set("hadwrittenoff", true);

        // Only 823 loses its row; the test name ties 821 keeping its row to its open adjust bill,
        // and restricts deletion to drafts.
        service.coordinationInvoice(param("6", "044002", "20000001"));

        assertEquals(1, rows(821).size());
        assertEquals(1, rows(822).size());
        assertTrue(rows(823).isEmpty());
        // Users 22 and 23 are messaged, compared after sorting.
        assertEquals(Arrays.asList(22L, 23L), TestData.messagedUsers().get(0).stream().sorted()
                .collect(Collectors.toList()));
        // still on 821 and 822, so it stays referenced
        assertTrue(TestData.get("ap_invoice", 3001).getBoolean("isreffin"));
        // The new status is stored even though the invoice stays referenced.
        assertEquals("6", TestData.get("ap_invoice", 3001).getString("invoicestatus"));
    }

    @Test
    public void writeOffOfAnInvoiceLockedByAnotherTransactionFails() throws Exception {
        // locked lets the test wait until the other thread holds the control; done keeps that
        // thread's transaction open until the assertions end.
        CountDownLatch locked = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(1);
        Thread other = new Thread(() -> {
            // The other thread takes the control on invoice 3002 under the red write-off key
            // inside its own transaction, so the control lasts until that transaction closes.
            try (TXHandle tx = TX.required("other")) {
                ConcurrencyCtrlUtil.addCtrlInTX("ap_invoice", "ap_invoice_coordination_red",
                        Collections.singleton(3002L), false);
                locked.countDown();
                done.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        other.start();
        locked.await();
        try {
            // While the control is held, write-off throws and 824 keeps its row.
            assertThrows(KDBizException.class, () -> service.coordinationInvoice(param("3", "044002", "20000002")));
            assertEquals(1, rows(824).size());
        } finally {
            done.countDown();
            other.join();
        }
        // released when the other transaction ends
        service.coordinationInvoice(param("3", "044002", "20000002"));
        assertTrue(rows(824).isEmpty());
    }

    @Test
    public void articulatesCoordinateAdjustBills() {
        // articulate is called directly with bills 821 and 822, with no coordination run before
        // it.
        service.articulate(Arrays.asList(821L, 822L));

        // same direction: the invoice goes onto 831 and is assigned up to 831's total
        assertEquals(Collections.singletonList("3001:coordinateinvoice:100"), rows(831));
        // Assigned up to 831's own total, so nothing on 831 remains uninvoiced.
        assertEquals(0, TestData.get("ap_finapbill", 831).getBigDecimal("uninvoicedamt").signum());
        assertTrue(hasRelation(3001, 831));
        // opposite direction: 822 and 832 are matched for the smaller amount, each with its sign
        DynamicObject record = records(832).get(0);
        assertEquals(FINAP_FINAP_TYPE, record.getLong("writeofftypeid"));
        DynamicObject row = record.getDynamicObjectCollection("entry").get(0);
        assertEquals(822L, row.getLong("billid"));
        assertEquals(0, new BigDecimal("50").compareTo(row.getBigDecimal("matchamt")));
        assertEquals(0, new BigDecimal("-50").compareTo(row.getBigDecimal("assmatchamt")));
        assertTrue(TestData.get("ap_finapbill", 822).getBoolean("hadwrittenoff"));
        assertTrue(TestData.get("ap_finapbill", 832).getBoolean("hadwrittenoff"));
        // 832 gets no invoice row; it is settled by the match alone.
        assertNull(TestData.get("ap_finapbill", 832).getDynamicObjectCollection("inventry").stream().findFirst()
                .orElse(null));
    }
}
