// Stand-in for the host platform's IAppCache (kd.bos.entity.cache): written from the project's calls.
package kd.bos.entity.cache;

public interface IAppCache {
    <T> T get(String key, Class<T> type);

    void put(String key, Object value);
}
