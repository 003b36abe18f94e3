// Stand-in for the platform's form view: an open form with its data model, showing notices to the
// user. kd.bos.stub.StubFormView is the plain implementation.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

public interface IFormView {

    IDataModel getModel();

    void showSuccessNotification(String message);

    void showErrorNotification(String message);
}
