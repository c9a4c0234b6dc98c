// Stand-in for the HPRT scale SDK (NorneZo.ScalesOS): one weight frame as the SDK hands it out.
// Plain stand-in, written from its caller (HprtScaleAdapter); see ScalesSDK for where frames come from.
package NorneZo.ScalesOS;

/**
 * 一帧称重数据：毛重、皮重、净重、单位、状态，均为秤上报的原始文本
 */
public class WeightInfo {
    /** 毛重，如 "1.250" */
    public String grossWeight;
    /** 皮重，如 "0.050" */
    public String tareWeight;
    /** 净重，如 "1.200" */
    public String netWeight;
    /** 单位，如 "kg" */
    public String unit;
    /** 状态，"Stable" 表示稳定 */
    public String status;

    @Override
    public String toString() {
        return grossWeight + " " + tareWeight + " " + netWeight + " " + unit + " " + status;
    }
}
