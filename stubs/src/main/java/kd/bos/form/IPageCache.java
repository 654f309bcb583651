// Stand-in for the host platform's page cache (kd.bos.form): written from the project's calls.
package kd.bos.form;

/** String values kept for one page. */
public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void remove(String key);
}
