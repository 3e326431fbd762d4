/*
 * Finds and opens USB devices through the WindowsUSB native API. A lazily created singleton keeps
 * the opened devices in UsbDeviceBuffer, so they can be fetched again by vendor id, product id and
 * serial number without a new search. On Mac, the constructor, searchUsbDevices and getUsbDevice
 * first call init. init starts a MacUsbInitThread once and waits for it. Devices are addressed by
 * handle on Mac and by list index on Windows and Linux. searchUsbDevices rebuilds the buffer and
 * also collects HID devices, while getUsbDevice reads the buffer and opens a device directly only
 * when it is not there.
 */
package com.elneza.comm.usb;

import com.elneza.comm.usb.bean.HidDevice;
import com.elneza.comm.usb.bean.UsbDevice;
import com.elneza.comm.usb.config.MacUsbInitThread;
import com.elneza.comm.usb.data.SearchDataUsb;
import com.elneza.comm.usb.data.UsbDeviceBuffer;
import com.elneza.comm.usb.hid.HidUtils;
import com.elneza.wp.common.core.utils.StrUtils;

import java.util.List;

import monitor1.WindowsUSB;

import brasanex.tool.OSystem;

public class UsbUtils {

    /**
     * Static, so the Mac init thread is started at most once across all calls.
     */
    private static MacUsbInitThread usbInitThread;

    private static UsbUtils instance;

    private UsbUtils() {
        init();
    }

    /**
     * 获取单例
     *
     * @return {@link UsbUtils}
     */
    public static UsbUtils getInstance() {
        // Created on first call; since the constructor runs init, the first call on Mac blocks for
        // about five seconds.
        if (instance == null) {
            instance = new UsbUtils();
        }
        return instance;
    }

    /**
     * 搜索所有连接的USB设备并将其添加到列表中.
     *
     * @return SearchDataUsb对象，包含找到的usb设备列表和hid设备列表
     */
    public SearchDataUsb searchUsbDevices() {

        // After the first run this only checks the static thread field.
        init();
        // 要返回的结果
        SearchDataUsb result = new SearchDataUsb();

        // Set once the single device with an empty serial number has been kept.
        boolean noSerialNumberDeviceAdded = false;
        // 如果USB不支持则返回
        if (!isUsbSupported()) {
            System.out.println("USB is not supported in this OS");
            // The result stays empty, and no HID search is done.
            return result;
        }

        // 释放并清除usb设备缓冲区
        clearUsbBuffer(false);

        // 获取usb api单例
        WindowsUSB usb = WindowsUSB.getInstance();

        // 查找所有usb设备并返回句柄列表，用于mac上的打开；为索引(i)列表，用于window/linux上的打开
        List<Long> usbHandleList = usb.searchAllUsbDevices();

        // 通过返回的句柄列表打开所有设备
        for (int i = 0; i < usbHandleList.size(); i++) {
            // On Mac this is the device handle; on Windows and Linux the ids below are read by the
            // loop index instead, so list order matters.
            Long handle = usbHandleList.get(i);

            Integer pid;
            Integer vid;
            String serialNumber;

            // 如果是mac,通过handle(句柄)获取PID、VID和SN
            if (OSystem.isMac()) {
                pid = usb.getProductIdByDev(handle);
                vid = usb.getVendorIdByDev(handle);
                serialNumber = usb.getSeviralNumberByDev(handle);
            }
            // windows或linux上则使用索引(i)去获取
            else {
                pid = usb.getProductIdByIndex(i);
                vid = usb.getVendorIdByIndex(i);
                serialNumber = usb.getSeviralNumByIndex(i);
            }

            // 创建UsbDevice对象
                UsbDevice usbDevice = new UsbDevice(vid, pid, serialNumber, handle, i);
                // The device is built with the raw serial, which is then replaced: "GASV07D123"
                // becomes "123", while "ABC" or an empty serial becomes "".
                if (StrUtils.isNotEmpty(serialNumber) && serialNumber.startsWith("GASV07D"))
                    serialNumber = serialNumber.replaceAll("GASV07D", "");
                else
                    serialNumber = "";
                usbDevice.setSerialNumber(serialNumber);
            // After the replacement above the serial is never null, so this is in effect a test
            // for a non-blank serial.
            if (usbDevice.getSerialNumber() != null
                    && !usbDevice.getSerialNumber().trim().isEmpty()) {
                result.getUsbDeviceList().add(usbDevice);
            } else {
                // Only the first device without a usable serial is kept and buffered; each later
                // one is closed by its handle and skipped, appearing in neither the result nor the
                // buffer.
                if (!noSerialNumberDeviceAdded) {
                    result.getUsbDeviceList().add(usbDevice);
                    noSerialNumberDeviceAdded = true;
                } else {
                    // 只保留一个没有序列号的设备，其余的关闭
                    usb.closeUSB(usbDevice.getDeviceHandle());
                    continue;
                }
            }
            // 将设备加入缓冲区，
            // 以后可以再次打开它而不用搜索所有设备
            UsbDeviceBuffer.addDevice(usbDevice);
        }
        // 搜索hid设备
        List<HidDevice> hidDevices = HidUtils.searchHidDevices();
        // HID devices are found separately and do not depend on the USB loop above.
        result.setHidDeviceList(hidDevices);
        return result;
    }

    /** 如果USB能够在此操作系统工作返回true */
    public boolean isUsbSupported() {
        // True on Mac, on Linux where isLinuxVersion26AndUpper holds, and where isWin64 holds; any
        // other system reports no USB support.
        if (OSystem.isMac() || OSystem.isLinuxVersion26AndUpper() || OSystem.isWin64()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 清除并释放usb设备
     * @param needFreeMacList 是否需要释放usb设备列表
     */
    private void clearUsbBuffer(boolean needFreeMacList) {
        // The native list is freed on every system except Mac, where needFreeMacList must be true;
        // within this class it is called with false only. The buffer is cleared in all cases.
        if (!OSystem.isMac() || needFreeMacList) {
            WindowsUSB.getInstance().freeList();
        }
        UsbDeviceBuffer.clearDevices();
    }

    /**
     * 根据VID和PID 、serisNumber 打开指定的设备
     *
     * @param vid VENDORID
     * @param pid PRODUCTID
     * @param serialNumber SERIALNUMBER
     * @return {@link UsbDevice}
     */
    public UsbDevice getUsbDevice(Integer vid, Integer pid, String serialNumber) {
        init();
        // 首先从buffer(缓冲区)查找设备
        for (UsbDevice usbDevice : UsbDeviceBuffer.getDevices()) {
            // Serials from searchUsbDevices are stored with the prefix stripped, so callers must
            // pass the stripped form to get a buffer hit.
            if (usbDevice.getVendorId().equals(vid)
                    && usbDevice.getProductId().equals(pid)
                    && usbDevice.getSerialNumber().equals(serialNumber)) {
                return usbDevice;
            }
        }

        // 如果缓冲区查找不到，那么直接打开该设备并加入到缓冲区
        WindowsUSB usbApi = WindowsUSB.getInstance();
        // On Linux the API is set up with the OS version before a direct open.
        if (OSystem.isLinux()) usbApi.Init2(OSystem.getLinuxOSversion());

        long deviceHandle = 0;
        // The new device takes the next buffer slot; for example, with three devices buffered it
        // is looked up at index 3.
        int index = UsbDeviceBuffer.getDevices().size();

        if (OSystem.isMac()) {
            // Mac looks the handle up directly; note the argument order is pid then vid.
            deviceHandle = usbApi.findDevice(pid, vid, serialNumber);
        } else if (usbApi.findUSBDevices(serialNumber, pid, vid, index) == 1) {
            deviceHandle = usbApi.getHandleByIndex(index);
        }

        // 加入缓冲池
        if (deviceHandle != 0) {
            UsbDevice usbDevice = new UsbDevice(vid, pid, serialNumber, deviceHandle, index);
            UsbDeviceBuffer.addDevice(usbDevice);
            return usbDevice;
        }

        // 如果打开失败，则返回null
        return null;
    }

    /**
     * Mac only: starts the init thread once, then sleeps five seconds to give it time to run. An
     * interruption is ignored and the code carries on.
     */
    private void init() {
        if (OSystem.isMac()) {
            if (usbInitThread == null) {
                usbInitThread = new MacUsbInitThread();
                usbInitThread.start();
                try {
                    Thread.sleep(5000);
                } catch (Exception e) {
                }
            }
        }
    }
}
