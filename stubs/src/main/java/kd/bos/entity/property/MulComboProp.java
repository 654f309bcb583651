// Stand-in for the host platform's MulComboProp (kd.bos.entity.property): written from the project's calls.
package kd.bos.entity.property;

/** A multi-select combo property. */
public class MulComboProp extends ComboProp {
    public MulComboProp() {
    }

    public MulComboProp(String name) {
        super(name);
    }
}
