// Stand-in for the host platform's QingFieldType (kd.bos.entity.qing): written from the project's calls.
package kd.bos.entity.qing;

public enum QingFieldType {
    String(1), Number(2), Date(3);

    private final int number;

    QingFieldType(int number) {
        this.number = number;
    }

    public int toNumber() { return number; }
}
