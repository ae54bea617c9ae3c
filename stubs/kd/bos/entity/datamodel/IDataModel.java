// Stand-in for the Kingdee platform interface of this name, written from this project's calls:
// the data model of a form, over one bill.
package kd.bos.entity.datamodel;

public interface IDataModel {
}
