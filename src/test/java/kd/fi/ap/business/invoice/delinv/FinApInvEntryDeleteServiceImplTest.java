/*
 * Tests deleting invoice rows from AP bills through the service that the factory returns for
 * FINAPDELETEINVROW. Each test builds a map from bill to invoice ids and chooses an operation key.
 * It then checks the bills' rows and amounts, the match records, invoice status and BOTP relations
 * in the example data. The key decides what follows the deletion. In these tests unaudit resets
 * the invoices and drops their records, delete removes the released invoice but keeps its records,
 * invdiffadjust only saves the bills, and deleteinventry reassigns non-draft bills.
 */
package kd.fi.ap.business.invoice.delinv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataStore;
import kd.fi.ap.TestData;
import kd.fi.ap.business.pojo.InvEntryDeleteParam;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;

public class FinApInvEntryDeleteServiceImplTest {

    /**
     * Write-off type id of an invoice-to-invoice match record, used by addInvoiceSelfRecord.
     */
    private static final long INVOICE_INVOICE_TYPE = 1893666802358029312L;

    @Before
    public void setUp() throws Exception {
        TestData.load();
    }

    private InvEntryDeleteParam param(String operateKey, long... billAndInvoiceIds) {
        Map<Long, Set<Long>> bill4InvoiceMap = new HashMap<>();
        // Reads the ids as bill, invoice pairs: (841, 3011, 841, 3012) maps 841 to {3011, 3012};
        // an odd count throws ArrayIndexOutOfBoundsException on the last bill.
        for (int i = 0; i < billAndInvoiceIds.length; i += 2) {
            bill4InvoiceMap.computeIfAbsent(billAndInvoiceIds[i], key -> new HashSet<>()).add(billAndInvoiceIds[i + 1]);
        }
        InvEntryDeleteParam param = new InvEntryDeleteParam();
        param.setBill4InvoiceMap(bill4InvoiceMap);
        param.setOperateKey(operateKey);
        return param;
    }

    /**
     * Looks up the service through the factory by its enum key on each call.
     */
    private void delete(InvEntryDeleteParam param) {
        ((IInvoiceEntryDeleteService) ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.FINAPDELETEINVROW.getValue()))
                .deleteInvoiceRow(param);
    }

    private DynamicObject bill(long id) {
        return TestData.get("ap_finapbill", id);
    }

    /** invid:usedamt of each invoice row. */
    private List<String> rows(long billId) {
        return bill(billId).getDynamicObjectCollection("inventry").stream()
                .map(row -> row.getLong("invid") + ":" + row.getBigDecimal("i_usedamt").stripTrailingZeros()
                        .toPlainString())
                .collect(Collectors.toList());
    }

    /**
     * intValueExact throws if the amount has a fraction, so only whole amounts can be compared
     * this way.
     */
    private int amount(long billId, String field) {
        return bill(billId).getBigDecimal(field).intValueExact();
    }

    /**
     * Only relations whose source is an invoice, written as invoice>bill.
     */
    private List<String> relations() {
        return DataStore.records("botp_relation").stream().filter(rel -> "ap_invoice".equals(rel.getString("srcentity")))
                .map(rel -> rel.getLong("srcbillid") + ">" + rel.getLong("tarbillid")).collect(Collectors.toList());
    }

    /**
     * Adds a match record between invoices 3011 and 3012 on the given wfseq, with the same amount
     * on both sides.
     */
    private void addInvoiceSelfRecord(long recordId, String wfSeq, BigDecimal matchAmt) {
        DynamicObject record = new DynamicObject("ap_matchrecord_verify");
        record.set("id", recordId);
        record.set("org", TestData.get("bos_org", 100));
        record.set("wfseq", wfSeq);
        record.set("writeofftypeid", INVOICE_INVOICE_TYPE);
        DynamicObject row = record.getDynamicObjectCollection("entry").addNew();
        row.set("billid", 3011L);
        row.set("assbillid", 3012L);
        row.set("matchamt", matchAmt);
        row.set("assmatchamt", matchAmt);
        DataStore.records("ap_matchrecord_verify").add(record);
    }

    @Test
    public void unauditDeletesRowsAndWritesBackBillsInvoicesRecordsAndRelations() {
        // 805 has no invoice rows at all
        delete(param("unaudit", 841, 3011, 842, 3013, 805, 3011));

        // 841 keeps only 3012, so its 1000 total less 400 used leaves 600 uninvoiced.
        assertEquals(Collections.singletonList("3012:400"), rows(841));
        assertTrue(rows(842).isEmpty());
        assertEquals(600, amount(841, "uninvoicedamt"));
        // 842 had only the 3013 row, so its whole 500 is uninvoiced again.
        assertEquals(500, amount(842, "uninvoicedamt"));
        assertEquals(Arrays.asList(4001L, 4002L, 4012L), TestData.ids("ap_matchrecord_verify"));
        // unaudited, not deleted
        assertEquals("A", TestData.get("ap_invoice", 3011).getString("billstatus"));
        assertEquals("A", TestData.get("ap_invoice", 3013).getString("billstatus"));
        // The relations 3011>841 and 3013>842 are gone.
        assertEquals(Arrays.asList("3001>821", "3001>822", "3012>841"), relations());
    }

    @Test
    public void remainingRowsThatSumToZeroAreReleasedToo() {
        // A -400 row that, together with 3012's 400, sums to zero once 3011 is removed.
        DynamicObject row = bill(841).getDynamicObjectCollection("inventry").addNew();
        row.set("id", 8413L);
        row.set("invid", 3021L);
        row.set("i_srctype", "assignfinapbill");
        row.set("i_usedamt", new BigDecimal("-400"));

        delete(param("unaudit", 841, 3011));

        // The zero-sum rows are released as well, so the whole 1000 is uninvoiced and record 4012
        // goes.
        assertTrue(rows(841).isEmpty());
        assertEquals(1000, amount(841, "uninvoicedamt"));
        assertNull(TestData.get("ap_matchrecord_verify", 4012));
    }

    @Test
    public void invoiceToInvoiceRecordOnTheSameWfSeqLowersOrReleasesTheCounterpart() throws Exception {
        // Marks the 3012 row, the second row, as assigned from the bill.
        bill(841).getDynamicObjectCollection("inventry").get(1).set("i_srctype", "assignfinapbill");
        // An invoice record of 100 on wfseq W4011, which the test name ties to the deleted row's
        // record.
        addInvoiceSelfRecord(4091, "W4011", new BigDecimal("100"));

        delete(param("unaudit", 841, 3011));

        // The 100 record lowers 3012's use from 400 to 300 and is then deleted.
        assertEquals(Collections.singletonList("3012:300"), rows(841));
        assertNull(TestData.get("ap_matchrecord_verify", 4091));

        // Reloads the data to rerun with a record that equals the whole 400.
        TestData.load();
        bill(841).getDynamicObjectCollection("inventry").get(1).set("i_srctype", "assignfinapbill");
        addInvoiceSelfRecord(4091, "W4011", new BigDecimal("400"));

        delete(param("unaudit", 841, 3011));

        // At 400, the 3012 row drops to zero and is released too.
        assertTrue(rows(841).isEmpty());
        assertNull(TestData.get("ap_matchrecord_verify", 4091));
    }

    @Test
    public void deleteDeletesTheReleasedInvoiceAndKeepsTheRecords() {
        // delete removes invoice 3011 itself, while match record 4011 is kept.
        delete(param("delete", 841, 3011));

        assertNull(TestData.get("ap_invoice", 3011));
        assertNotNull(TestData.get("ap_matchrecord_verify", 4011));
        assertEquals(Collections.singletonList("3012:400"), rows(841));
    }

    @Test
    public void withSaveOffTheBillsStayAsTheyWere() {
        InvEntryDeleteParam param = param("unaudit", 841, 3011);
        // With saving off, the stored bill keeps both rows and an uninvoiced amount of 0.
        param.setSave(false);

        delete(param);

        assertEquals(Arrays.asList("3011:600", "3012:400"), rows(841));
        assertEquals(0, amount(841, "uninvoicedamt"));
    }

    @Test
    public void invDiffAdjustSavesTheBillsAndNothingElse() {
        // The row goes and the bill is saved, but invoice 3011 stays audited, referenced and
        // synchronized.
        delete(param("invdiffadjust", 841, 3011));

        assertEquals(Collections.singletonList("3012:400"), rows(841));
        DynamicObject invoice = TestData.get("ap_invoice", 3011);
        assertEquals("C", invoice.getString("billstatus"));
        assertTrue(invoice.getBoolean("isreffin"));
        assertEquals("synchronized", invoice.getString("synstatus"));
    }

    @Test
    public void deleteInvEntryReassignsOnlyNonDraftBills() throws Exception {
        // Removes invoice 3012 from 841 and invoice 3002 from 824 in one call.
        delete(param("deleteinventry", 841, 3012, 824, 3002));

        // 841 is audited: its invoice-collect row is released, assigned again, matched and related again
        assertEquals(Collections.singletonList("3011:600"), rows(841));
        // 1000 total less 600 reassigned to 3011 leaves 400 uninvoiced.
        assertEquals(400, amount(841, "uninvoicedamt"));
        assertTrue(relations().contains("3011>841"));
        // A new match record for 3011, not 4011, exists.
        assertTrue(DataStore.records("ap_matchrecord_verify").stream().anyMatch(rec -> rec.getLong("id") != 4011
                && rec.getDynamicObjectCollection("entry").get(0).getLong("billid") == 3011));

        TestData.load();
        // As a draft, 841 is not reassigned.
        bill(841).set("billstatus", "A");

        delete(param("deleteinventry", 841, 3012));

        // The remaining 3011 row drops to 0 used, and no relation to 841 is left.
        assertEquals(Collections.singletonList("3011:0"), rows(841));
        assertFalse(relations().stream().anyMatch(rel -> rel.endsWith(">841")));
    }

    @Test
    public void adjustsTheTaxDifferenceWhenInvoicesCoverTheBillAndRollsItBackOnUnaudit() {
        // Marks every row assignfinapbill; removing only the added 3021 row with key "none" is
        // what triggers the adjustment.
        bill(841).getDynamicObjectCollection("inventry").get(0).set("i_srctype", "assignfinapbill");
        DynamicObject row = bill(841).getDynamicObjectCollection("inventry").addNew();
        row.set("id", 8413L);
        row.set("invid", 3021L);
        row.set("i_srctype", "assignfinapbill");

        delete(param("none", 841, 3021));

        // the invoices' tax is 69 + 52 = 121 against the bill's 115
        assertEquals(121, amount(841, "tax"));
        assertEquals(879, amount(841, "amount"));
        // invtaxdiff is 121 - 115 = 6, and amount is 1000 - 121 = 879.
        assertEquals(6, amount(841, "invtaxdiff"));

        // Unaudit of 3012 rolls tax back to 115 and amount back to 885.
        delete(param("unaudit", 841, 3012));

        assertEquals(115, amount(841, "tax"));
        assertEquals(885, amount(841, "amount"));
    }
}
