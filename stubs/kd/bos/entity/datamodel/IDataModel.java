// Stand-in for the platform's form data model: the head field values of an open form and the rows
// of its entries. kd.bos.stub.StubDataModel is the plain implementation.
package kd.bos.entity.datamodel;

public interface IDataModel {

    Object getValue(String key);

    /** The value of an entry field in the given row (from 0). */
    Object getValue(String key, int rowIndex);

    void setValue(String key, Object value);

    /** Sets an entry field in the given row (from 0). */
    void setValue(String key, Object value, int rowIndex);

    /** Appends an empty row to the entry; returns its index. */
    int createNewEntryRow(String entryKey);

    /** Removes every row of the entry. */
    void deleteEntryData(String entryKey);

    int getEntryRowCount(String entryKey);
}
