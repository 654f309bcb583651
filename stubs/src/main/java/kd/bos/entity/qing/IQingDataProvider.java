// Stand-in for the host platform's IQingDataProvider (kd.bos.entity.qing): a marker, as the project uses it.
package kd.bos.entity.qing;

public interface IQingDataProvider {
}
