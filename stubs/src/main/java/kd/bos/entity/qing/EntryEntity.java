// Stand-in for the host platform's analysis-page EntryEntity (kd.bos.entity.qing): written from the project's calls.
package kd.bos.entity.qing;

/** Metadata of an analysis data source: its key and name. */
public class EntryEntity {
    private String key;
    private String name;

    public EntryEntity() {
    }

    public EntryEntity(String key, String name) {
        this.key = key;
        this.name = name;
    }

    public String getKey() { return key; }

    public void setKey(String key) { this.key = key; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }
}
