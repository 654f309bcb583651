// Stand-in for the host platform's ReportColumn (kd.bos.entity.report): written from the project's calls.
package kd.bos.entity.report;

public class ReportColumn extends AbstractReportColumn {
    private String fieldType = "text";
    private String currencyField;
    private boolean hyperlink;
    private boolean zeroShow;

    public String getFieldType() { return fieldType; }

    public void setFieldType(String fieldType) { this.fieldType = fieldType; }

    public String getCurrencyField() { return currencyField; }

    public void setCurrencyField(String currencyField) { this.currencyField = currencyField; }

    public boolean isHyperlink() { return hyperlink; }

    public void setHyperlink(boolean hyperlink) { this.hyperlink = hyperlink; }

    public boolean isZeroShow() { return zeroShow; }

    public void setZeroShow(boolean zeroShow) { this.zeroShow = zeroShow; }
}
