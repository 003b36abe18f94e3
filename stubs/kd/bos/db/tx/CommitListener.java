// Stand-in for the platform's transaction listener: told when the transaction it joined ends.
package kd.bos.db.tx;

public interface CommitListener {

    void onEnded(boolean rollbacked);
}
