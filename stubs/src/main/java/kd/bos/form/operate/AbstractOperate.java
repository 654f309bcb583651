// Stand-in for the host platform's AbstractOperate (kd.bos.form.operate): written from the project's calls.
package kd.bos.form.operate;

/** A form operation (a button bound to an operation key). */
public abstract class AbstractOperate {
    private String operateKey;

    public String getOperateKey() { return operateKey; }

    public void setOperateKey(String operateKey) { this.operateKey = operateKey; }
}
