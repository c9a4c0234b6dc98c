/*
 * Finds, opens and talks to a USB printer, meaning a device with an interface of the standard
 * printer class 7. Open claims the first such interface whose id matches the comma-separated
 * filter in sDevice and keeps the connection and its bulk IN and OUT endpoints in fields.
 * WriteData, ReadData, Close and the broadcast handler all share those fields. The constructor
 * registers the object for attach and detach broadcasts. USBOpenFlag is set only by a successful
 * Open. Before that, WriteData refuses data and onReceive ignores broadcasts; after it, WriteData
 * or an attach broadcast reopens the device whenever the connection has been dropped.
 */
package NorneZo;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * USB
 */
public abstract class USBInterface extends BroadcastReceiver {
    /**
     * The action of the broadcast that carries requestPermission's answer. The constructor's
     * filter holds only the attach and detach actions.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    private UsbManager  mUsbManager;
    private PendingIntent mPermissionIntent        = null;
    /**
     * Set by Open from the claimed interface and cleared by Close. WriteData reopens when the OUT
     * endpoint is null, and ReadData returns null when the IN endpoint is null.
     */
    private UsbEndpoint epBulkOutWrite            = null;
    private UsbEndpoint epBulkInRead                = null;
    private UsbDeviceConnection myDeviceConnection = null;
    private static final String TAG = "USBInterface";

    /**
     * Counts consecutive reopen-and-retry rounds across WriteData's recursive calls. It goes back
     * to 0 after a completed write or after the third reopen.
     */
    private int     ResetUSBTryCnt = 0;
    /**
     * A boxed Boolean, and onReceive treats null the same as not open.
     */
    private Boolean USBOpenFlag = false;
    /**
     * Device filter: an empty value means the first printer found is taken, and Open then stores
     * that printer's id here. Otherwise it is a comma-separated list of substrings of printer ids.
     */
    private String  sDevice = "";
    /**
     * The product name followed by ": ", used as a prefix on every log line once a device is open.
     */
    private String USBName = "";

    /**
     * listener is cast when the call is made. An object that is not an OnUpLoadProcessListener
     * throws ClassCastException, which, like any exception from the callback, is only logged. A
     * null listener skips the call.
     */
    private void onUploadProgramme(Object listener, int pro, int total) {
        if (listener != null) {
            try {
                ((OnUpLoadProcessListener) listener).onUpLoadProcess(pro, total);
            } catch (Exception e) {
                Log.d(TAG, "onUploadProgramme Exception: " + e.toString());
            }
        }
    }

    public void setsDevice(String sDevice){
        this.sDevice = sDevice;
    }

    public USBInterface(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED");
        filter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
        context.registerReceiver(this, filter);
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // FLAG_IMMUTABLE is used from Android P on, and earlier versions pass no flags. Both
            // use request code 0 with the same Intent.
            mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_IMMUTABLE);
        }else{
            mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Broadcasts that arrive before the first successful Open are ignored.
            if (USBOpenFlag == null || !USBOpenFlag)
                return;

            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction()))
            {
                OPOUtil.WriteLog(USBName+"USB DETACHED");
                // the selected printer is still attached, keep the connection
                String printerlist[] = getPrinterList();
                // Matching here is exact string equality, unlike Open's substring match, so the
                // connection is kept only when sDevice holds a full id, as Open stores when
                // sDevice started empty. getPrinterList also requests permission for any listed
                // printer that lacks it.
                for(int i =0;i<printerlist.length;i++){
                    if(sDevice.equals(printerlist[i]))
                        return;
                }
                // Closing while holding the object's lock keeps this from happening in the middle
                // of a synchronized WriteData or ReadData transfer. A connection that is already
                // null throws, and the catch below logs it.
                synchronized (USBInterface.this) {
                    myDeviceConnection.close();
                    myDeviceConnection = null;
                }
            }

            else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction()))
            {
                OPOUtil.WriteLog(USBName+"USB ATTACHED");
                // Reopens only when no connection is held, so attaching some other device while
                // the printer is open changes nothing.
                if (myDeviceConnection == null) {
                    Open();
                }
            }

        } catch (Exception ex) {
            OPOUtil.WriteLog(USBName+"onReceive Exception:" + ex.toString());
        }
    }
    public String[] getPrinterList(){
        List<String> DevicesList = new ArrayList<>();
        DevicesList.clear();
        String szManufacturerDeviceName;
        HashMap<String, UsbDevice> map = mUsbManager.getDeviceList();
        for ( UsbDevice device :  map.values()) {//looopstart
            String devicelist = "";
            int interfaceCount = device.getInterfaceCount();
            for (int interIndex = 0; interIndex < interfaceCount; interIndex++) {//loopInterface start
                UsbInterface usbInterface = device.getInterface(interIndex);
                //Printer Support
                if (usbInterface.getInterfaceClass() == 7) {
                    // The id has the form Vid_<vendor>Pid_<product>&<product name> with decimal
                    // numbers, so vendor 10, product 20 and name P give Vid_10Pid_20&P. A device
                    // with two printer-class interfaces is listed twice.
                    szManufacturerDeviceName = "Vid_" + device.getVendorId() + "Pid_" + device.getProductId() +"&"+device.getProductName();
                    // requestPermission only asks and returns at once; the list is built without
                    // waiting for the answer.
                    if (!mUsbManager.hasPermission(device))
                        mUsbManager.requestPermission(device, mPermissionIntent);

                    devicelist = szManufacturerDeviceName;
                    DevicesList.add(devicelist);
                }//Printer Support
            }//loopInterface end
        }//looopend
        OPOUtil.WriteLog(USBName+"USB List:"+DevicesList.toString());
        String[] array_data = DevicesList.toArray(new String[DevicesList.size()]);
        return array_data;
    }
	
    public boolean Open() {

        try {
            String szManufacturerDeviceId;
            // Endpoints are cleared first so none from an earlier connection survive. A matching
            // interface whose claim then fails can still leave its endpoints set.
            epBulkOutWrite = null;
            epBulkInRead = null;
            HashMap<String, UsbDevice> map = mUsbManager.getDeviceList();
            for ( UsbDevice device :  map.values()) {//looopstart
                int interfaceCount = device.getInterfaceCount();
                for (int interIndex = 0; interIndex < interfaceCount; interIndex++) {//loopInterface start
                    UsbInterface usbInterface = device.getInterface(interIndex);
                    //Printer Support
                    if (usbInterface.getInterfaceClass() == 7) {
                        szManufacturerDeviceId = "Vid_" + device.getVendorId() + "Pid_" + device.getProductId()+"&"+device.getProductName();
                        //Check the SelectedDevice
                       if(!sDevice.isEmpty()){
                           // An id matches when it contains any item of the list. The filter
                           // Pid_20,Vid_30 accepts both Vid_10Pid_20&P and Vid_30Pid_40&Q, and an
                           // empty item between two commas matches every id.
                           String[] prs = sDevice.split(",");
                           boolean prFind = false;
                           for (int i = 0; i < prs.length; i++) {
                               if (szManufacturerDeviceId.indexOf(prs[i])>=0) {
                                   prFind = true;
                                   break;
                               }
                           }
                           if (prFind == false)
                               continue;
                       }
                        //Check the SelectedDevice
                        if (!mUsbManager.hasPermission(device))
                            mUsbManager.requestPermission(device, mPermissionIntent);
                        // Permission was requested just above without waiting for it. Only bulk
                        // endpoints are kept, and if there are several, the last IN and the last
                        // OUT win.
                        for (int epIndex = 0; epIndex < usbInterface.getEndpointCount(); epIndex++) {//loopEndpoit start
                            UsbEndpoint usbEndpoint = usbInterface.getEndpoint(epIndex);
                            if (usbEndpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                                if (usbEndpoint.getDirection() == UsbConstants.USB_DIR_IN)
                                    epBulkInRead = usbEndpoint;
                                else if (usbEndpoint.getDirection() == UsbConstants.USB_DIR_OUT)
                                    epBulkOutWrite = usbEndpoint;
                            }
                        }//loopEndpoit end
                        // A null connection means opening failed, and the search moves on to the
                        // next interface.
                        UsbDeviceConnection conn = mUsbManager.openDevice(device);
                        if (conn != null)
                        {
                            // Claiming with force set to true detaches any kernel driver bound to
                            // the interface. If the claim fails, the connection is closed and the
                            // search continues.
                            if (conn.claimInterface(usbInterface, true)) {
                                myDeviceConnection = conn;
                                USBOpenFlag = true;
                                USBName = device.getProductName()+": ";
                                // With an empty filter the opened device's id is stored, so later
                                // reopens pick the same printer.
                                if(sDevice.isEmpty()){
                                    sDevice = szManufacturerDeviceId;
                                }
                                OPOUtil.WriteLog(USBName+"USB Open True");
                                return true;
                            }
                            conn.close();
                        }
                    }//Printer Support
                }//loopInterface end
            }//looopend
        } catch (Exception ex) {
            OPOUtil.WriteLog(USBName+"USB Open Exception:" + ex.toString());
            return false;
        }
        // Reached when no printer-class interface matched the filter, or when none could be opened
        // and claimed.
        return false;
    }

    /**
     * USBOpenFlag stays set, so a later WriteData or an attach broadcast opens the device again.
     */
    public void Close() {
        if (myDeviceConnection != null) {
            epBulkInRead = null;
            epBulkOutWrite = null;
            myDeviceConnection.close();
            myDeviceConnection = null;
        }
    }

    public synchronized boolean WriteData(byte[] _Buffer){
        // Each bulk transfer gets a default timeout of 5000 ms.
        return WriteData(_Buffer,5000);
    }

    public synchronized boolean WriteData(byte[] _Buffer,int Timeout) {
        if (_Buffer == null)
            return false;

        // Open must have succeeded at least once before any data is sent.
        if (USBOpenFlag == false)
            return false;

        // A connection dropped by a detach, by Close or by a read error is reopened here before
        // sending.
        if ((myDeviceConnection == null)||( epBulkOutWrite == null)) {
            boolean bOpenRes = Open();
            if (bOpenRes == false)
                return false;
        }

        try {
            final int max_length = _Buffer.length;
            int offset = 0;
            final int timeOut = Timeout;
            int realLen;
            byte[] tmp;

            while (offset < max_length) {
                if (USBOpenFlag == false)
                    return false;
                // Each pass hands the whole unsent rest to bulkTransfer and advances by the amount
                // it reports as sent. A zero result after the first pass leaves offset unchanged,
                // and the loop tries again.
                int sendLen = max_length - offset;
                tmp = new byte[sendLen];
                System.arraycopy(_Buffer, offset, tmp, 0, sendLen);


                try {
                    realLen = myDeviceConnection.bulkTransfer(epBulkOutWrite, tmp, sendLen, timeOut );
                    OPOUtil.WriteLog(USBName+"USB WriteData transferlen:" + realLen);
                } catch (Exception ex) {
                    OPOUtil.WriteLog(USBName+"USB WriteData transferlen Exception:" + ex.toString());
                    realLen = -1;
                }

                // A negative length, or 0 bytes on the first transfer, counts as failure. The
                // device is reopened and the unsent rest of the buffer is sent with a third of
                // the timeout: 5000 -> 1666 -> 555 ms.
                if (realLen < 0 || (offset == 0 && realLen == 0)) {
                    // reopen the device and retry with a shorter timeout
                    myDeviceConnection.close();
                    myDeviceConnection = null;
                    if (Open()==true) {
                        // Tracing three failures in a row: the first reopen sets the count to 1
                        // and retries, the second sets it to 2 and retries, and the third sets it
                        // to 3, which resets it to 0 and returns false.
                        ResetUSBTryCnt++;
                        if(ResetUSBTryCnt<3){
                            // The recursive call sends only the unsent tail, copied from offset
                            // onward.
                            return WriteData(java.util.Arrays.copyOfRange(_Buffer, offset, max_length),timeOut/3);
                        }else{
                            ResetUSBTryCnt = 0;
                        }
                    }
                    // Also reached when the reopen itself fails, which leaves ResetUSBTryCnt
                    // unchanged.
                    return false;
                }
                offset += realLen;
                if (offset >= max_length) {
                    // A completed write clears the retry count, so the next failure again gets two
                    // retries.
                    ResetUSBTryCnt = 0;
                    return true;
                }
            }
        } catch (Exception ex) {
            OPOUtil.WriteLog(USBName+"USB WriteData Exception:" + ex.toString());
            return false;
        }

        return false;
    }

    public byte[] ReadData() {
        // The default overall timeout is 500 ms.
        return ReadData(500);
    }

    public synchronized byte[] ReadData(int Timeout) {
        try {
            if ((myDeviceConnection == null)||( epBulkInRead == null)) {
                return null;
            }
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // Each read uses a buffer the size of one maximum packet.
            int pkgLen = epBulkInRead.getMaxPacketSize();
            byte[] rtnBuff = new byte[pkgLen];
            int rtnLen ;
            long startTime = SystemClock.uptimeMillis();
            // Polls until a non-empty packet arrives or Timeout ms have passed. Each bulkTransfer
            // can block for up to 1000 ms, so with the 500 ms default a single silent transfer
            // ends the loop after about a second.
            while (SystemClock.uptimeMillis() - startTime < Timeout) {
                rtnLen = myDeviceConnection.bulkTransfer(epBulkInRead, rtnBuff, pkgLen, 1000);
                if (rtnLen > 0) {
                    byte[] validBuff = new byte[rtnLen];
                    System.arraycopy(rtnBuff, 0,
                            validBuff, 0, rtnLen);
                    outputStream.write(validBuff);
                    rtnBuff = new byte[pkgLen];  //reset buffer
                    // Stops after the first non-empty packet, so the result holds at most one
                    // packet's bytes.
                    break;
                }
            }
            byte[] allData = outputStream
                    .toByteArray();
            // An empty array means nothing arrived in time. Null means there was no open
            // connection or an exception occurred.
            return allData;
        }catch (Exception ex) {
            // A failed read drops the connection. USBOpenFlag stays set, so the next WriteData
            // reopens it.
            myDeviceConnection.close();
            myDeviceConnection = null;
            OPOUtil.WriteLog(USBName+"USB ReadData Exception:" + ex.toString());
            return null;
        }
    }



}
