/*
 * Options for an articulate call; only setters are defined and each returns this. assign sets
 * accurateArticulate to true.
 */
package kd.fi.ap.business.pojo;

/**
 * 发票联查（匹配）上下文
 */
public class InvoiceArticulateContext {

    /**
     * 精确匹配：按accurateArticulateId成组匹配
     */
    private boolean accurateArticulate;

    /**
     * 只匹配应付单之间
     */
    private boolean filerOnlyApArticulate;

    public InvoiceArticulateContext setAccurateArticulate(boolean accurateArticulate) {
        this.accurateArticulate = accurateArticulate;
        return this;
    }

    public InvoiceArticulateContext setFilerOnlyApArticulate(boolean filerOnlyApArticulate) {
        this.filerOnlyApArticulate = filerOnlyApArticulate;
        return this;
    }
}
