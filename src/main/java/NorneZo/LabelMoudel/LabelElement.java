/*
 * Holds the values for one label and is the type that LabelCanvas's native print and preview
 * methods take. Most values are strings stored exactly as given. Nearly every field is write-only
 * from Java: only VipUnitPrice, VipTotalPrice and DiscountRate have getters. The three Date
 * setters turn a Date into "yyyy-MM-dd HH:mm:ss" text when they are called, using the default time
 * zone in effect at that moment. Unset String fields stay null and unset int fields stay 0.
 */
package NorneZo.LabelMoudel;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LabelElement {
    /**
     * The unit flags are free text kept unchanged, and nothing here checks them against the value
     * fields they go with.
     */
    private String PCSUnitFlag;
    private String WeightUnitFlag;
    private String UnitPriceUnitFlag;
    private String TotalPriceUnitFlag;
    /**
     * Weights and prices are kept as already-formatted strings, so any rounding or number
     * formatting must be done before the setter is called.
     */
    private String PCSWeight;
    private String NetWeight;
    private String TareWeight;
    private String GrossWeight;
    private String UnitPrice;
    private String TotalPrice;
    private String DiscountUnitPrice;
    private String DiscountTotalPrice;
    private String VipUnitPrice;
    private String VipTotalPrice;
    /**
     * A plain int with no range check, so a rate that was never set and a rate set to 0 look the
     * same.
     */
    private int DiscountRate;
    private String Name1;
    private String Name2;
    private String Name3;
    private String Note1;
    private String Note2;
    private String Note3;
    private String Note4;
    /**
     * A boxed Long, unlike the other numeric fields, so it can hold null, and toString then prints
     * LFCode=null.
     */
    private Long LFCode;
    private String ItemCode;
    /**
     * The numeric BarCode1 and BarCode2 are separate from the BarCode1String and BarCode2String
     * text, and each is set on its own.
     */
    private int BarCode1;
    private int BarCode2;
    private int DepartMent;
    /**
     * These three are filled only by the Date setters, always in the yyyy-MM-dd HH:mm:ss form.
     */
    private String ProducedDateTime;
    private String PackageDateTime;
    private String ValidDateTime;
    /**
     * Stored on its own, and nothing here computes ValidDateTime from it.
     */
    private int ValidDays;
    private int LabelIndex;
    private String LocalHostIP;
    private String StaffCode;
    private String BarCode1String;
    private String BarCode2String;
    private int BarcodePCSDotX;
    private int DisValue;
    private String DeviceSN;

    /**
     * toString prints these four without the single quotes it puts around the other String fields.
     */
    private String CustomText1;
    private String CustomText2;
    private String CustomText3;
    private String CustomText4;

    /**
     * BoxGauge can only be set: it has no getter and toString leaves it out.
     */
    public void setBoxGauge(String boxGauge) {
        BoxGauge = boxGauge;
    }

    private String BoxGauge;
    /**
     * Like BoxGauge, these three are write-only and are not part of toString.
     */
    private String CustomName;
    private String CustomNumber;
    private String WorkOrderNumber;

    public void setCustomName(String customName) {
        CustomName = customName;
    }

    public void setCustomNumber(String customNumber) {
        CustomNumber = customNumber;
    }

    public void setWorkOrderNumber(String workOrderNumber) {
        WorkOrderNumber = workOrderNumber;
    }


    /**
     * The parameter has the same name as the field, so this. is required; without it the
     * assignment would only change the parameter.
     */
    public void setPCSUnitFlag(String PCSUnitFlag) {
        this.PCSUnitFlag = PCSUnitFlag;
    }

    public void setWeightUnitFlag(String weightUnitFlag) {
        WeightUnitFlag = weightUnitFlag;
    }

    public void setUnitPriceUnitFlag(String unitPriceUnitFlag) {
        UnitPriceUnitFlag = unitPriceUnitFlag;
    }

    public void setTotalPriceUnitFlag(String totalPriceUnitFlag) {
        TotalPriceUnitFlag = totalPriceUnitFlag;
    }

    /**
     * The parameter shadows the field, so this. is what makes the assignment reach the field.
     */
    public void setPCSWeight(String PCSWeight) {
        this.PCSWeight = PCSWeight;
    }

    public void setNetWeight(String netWeight) {
        NetWeight = netWeight;
    }

    public void setTareWeight(String tareWeight) {
        TareWeight = tareWeight;
    }

    public void setGrossWeight(String grossWeight) {
        GrossWeight = grossWeight;
    }

    public void setUnitPrice(String unitPrice) {
        UnitPrice = unitPrice;
    }

    public void setTotalPrice(String totalPrice) {
        TotalPrice = totalPrice;
    }

    public void setDiscountUnitPrice(String discountUnitPrice) {
        DiscountUnitPrice = discountUnitPrice;
    }

    public void setDiscountTotalPrice(String discountTotalPrice) {
        DiscountTotalPrice = discountTotalPrice;
    }

    public void setName1(String name1) {
        Name1 = name1;
    }

    public void setName2(String name2) {
        Name2 = name2;
    }

    public void setName3(String name3) {
        Name3 = name3;
    }

    public void setNote1(String note1) {
        Note1 = note1;
    }

    public void setNote2(String note2) {
        Note2 = note2;
    }

    public void setNote3(String note3) {
        Note3 = note3;
    }

    public void setNote4(String note4) {
        Note4 = note4;
    }

    /**
     * Accepts null and stores it as is, since the field is a boxed Long.
     */
    public void setLFCode(Long LFCode) {
        this.LFCode = LFCode;
    }

    public void setItemCode(String itemCode) {
        ItemCode = itemCode;
    }

    public void setBarCode1(int barCode1) {
        BarCode1 = barCode1;
    }

    public void setBarCode2(int barCode2) {
        BarCode2 = barCode2;
    }

    /**
     * Kept apart from the int BarCode1, and setting one does not change the other.
     */
    public void setBarCode1String(String barCode1String) {
        BarCode1String = barCode1String;
    }

    public void setBarCode2String(String barCode2String) {
        BarCode2String = barCode2String;
    }

    public void setBarcodePCSDotX(int barcodePCSDotX) {
        BarcodePCSDotX = barcodePCSDotX;
    }

    public void setDisValue(int disValue) {
        DisValue = disValue;
    }

    public void setDeviceSN(String deviceSN) {
        DeviceSN = deviceSN;
    }


    public String getVipUnitPrice() {
        return VipUnitPrice;
    }

    public void setVipUnitPrice(String vipUnitPrice) {
        VipUnitPrice = vipUnitPrice;
    }

    public String getVipTotalPrice() {
        return VipTotalPrice;
    }

    public void setVipTotalPrice(String vipTotalPrice) {
        VipTotalPrice = vipTotalPrice;
    }

    /**
     * Returns 0 until setDiscountRate is called.
     */
    public int getDiscountRate() {
        return DiscountRate;
    }

    public void setDiscountRate(int discountRate) {
        DiscountRate = discountRate;
    }

    public void setDepartMent(int departMent) {
        DepartMent = departMent;
    }

    /**
     * A new SimpleDateFormat is created on each call, so concurrent setters share no formatter
     * state. HH is the 0-23 hour, so half past two in the afternoon is stored as 14:30:00.
     */
    public void setProducedDateTime(Date producedDateTime) {
        ProducedDateTime = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(producedDateTime);
    }

    /**
     * The Date is formatted right away into an immutable String, so later changes to the same Date
     * object do not affect the stored text.
     */
    public void setPackageDateTime(Date packageDateTime) {
        PackageDateTime = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(packageDateTime);
    }

    /**
     * Formats only the given Date and does not use ValidDays.
     */
    public void setValidDateTime(Date validDateTime) {
        ValidDateTime =  (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(validDateTime);
    }

    public void setValidDays(int validDays) {
        ValidDays = validDays;
    }

    /**
     * Stored as given, with no bounds check.
     */
    public void setLabelIndex(int labelIndex) {
        LabelIndex = labelIndex;
    }

    public void setLocalHostIP(String localHostIP) {
        LocalHostIP = localHostIP;
    }

    public void setStaffCode(String staffCode) {
        StaffCode = staffCode;
    }

    public void setCustomText1(String customText1) {
        CustomText1 = customText1;
    }

    public void setCustomText2(String customText2) {
        CustomText2 = customText2;
    }

    public void setCustomText3(String customText3) {
        CustomText3 = customText3;
    }

    public void setCustomText4(String customText4) {
        CustomText4 = customText4;
    }

    @Override
    public String toString() {
        // Strings appear in single quotes and ints and the Long as bare numbers, for example
        // NetWeight='1.25', DiscountRate=0, LFCode=null.
        return "LabelElement{" +
                "PCSUnitFlag='" + PCSUnitFlag + '\'' +
                ", WeightUnitFlag='" + WeightUnitFlag + '\'' +
                ", UnitPriceUnitFlag='" + UnitPriceUnitFlag + '\'' +
                ", TotalPriceUnitFlag='" + TotalPriceUnitFlag + '\'' +
                ", PCSWeight='" + PCSWeight + '\'' +
                ", NetWeight='" + NetWeight + '\'' +
                ", TareWeight='" + TareWeight + '\'' +
                ", GrossWeight='" + GrossWeight + '\'' +
                ", UnitPrice='" + UnitPrice + '\'' +
                ", TotalPrice='" + TotalPrice + '\'' +
                ", DiscountUnitPrice='" + DiscountUnitPrice + '\'' +
                ", DiscountTotalPrice='" + DiscountTotalPrice + '\'' +
                ", VipUnitPrice='" + VipUnitPrice + '\'' +
                ", VipTotalPrice='" + VipTotalPrice + '\'' +
                ", DiscountRate=" + DiscountRate +
                ", Name1='" + Name1 + '\'' +
                ", Name2='" + Name2 + '\'' +
                ", Name3='" + Name3 + '\'' +
                ", Note1='" + Note1 + '\'' +
                ", Note2='" + Note2 + '\'' +
                ", Note3='" + Note3 + '\'' +
                ", Note4='" + Note4 + '\'' +
                ", LFCode=" + LFCode +
                ", ItemCode='" + ItemCode + '\'' +
                ", BarCode1=" + BarCode1 +
                ", BarCode2=" + BarCode2 +
                ", DepartMent=" + DepartMent +
                ", ProducedDateTime='" + ProducedDateTime + '\'' +
                ", PackageDateTime='" + PackageDateTime + '\'' +
                ", ValidDateTime='" + ValidDateTime + '\'' +
                ", ValidDays=" + ValidDays +
                ", LabelIndex=" + LabelIndex +
                ", LocalHostIP='" + LocalHostIP + '\'' +
                ", StaffCode='" + StaffCode + '\'' +
                ", BarCode1String='" + BarCode1String + '\'' +
                ", BarCode2String='" + BarCode2String + '\'' +
                ", BarcodePCSDotX=" + BarcodePCSDotX +
                ", DisValue=" + DisValue +
                ", DeviceSN='" + DeviceSN + '\'' +
                ", CustomText1=" + CustomText1 +
                ", CustomText2=" + CustomText2 +
                ", CustomText3=" + CustomText3 +
                ", CustomText4=" + CustomText4 +
                '}';
    }


}
