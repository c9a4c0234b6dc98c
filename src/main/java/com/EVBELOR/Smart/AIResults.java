package com.EVBELOR.Smart;

/**
 * 智能识别结果实体类
 */
public class AIResults {
    /**
     * 识别到的物品ID
     */
    public int ID;

    /**
     * 识别到的物品匹配度
     */
    public int MatchPer;
}
