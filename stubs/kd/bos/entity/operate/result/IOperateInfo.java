// Stand-in for the platform's operation message (an error or validation message of one bill).
package kd.bos.entity.operate.result;

public interface IOperateInfo {

    String getMessage();
}
