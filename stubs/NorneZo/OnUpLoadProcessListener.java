// Stand-in for the NorneZo SDK's upload progress listener: only what USBInterface calls.
package NorneZo;

/**
 * 上传进度回调
 */
public interface OnUpLoadProcessListener {
    /**
     * @param pro   已上传数量
     * @param total 总数量
     */
    void onUpLoadProcess(int pro, int total);
}
