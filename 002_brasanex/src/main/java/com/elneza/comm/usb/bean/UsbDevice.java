/*
 * Holds one opened USB device: its native handle, its index in the native device list, and its
 * vendor, product and serial ids. It sends string commands to the device through the shared
 * WindowsUSB instance. A handle of 0 marks the device as closed, and reOpen finds it again by ids
 * on Mac or by index elsewhere.
 */
package com.elneza.comm.usb.bean;

import cn.hutool.core.util.ObjectUtil;

import lombok.Data;

import monitor1.WindowsUSB;

import brasanex.tool.OSystem;

/** <p>
 *  UsbDevice类，用来保存打开的设备句柄等信息
 * </p>
 */
@Data
public class UsbDevice {

    private Long deviceHandle;
    private int index;
    private Integer vendorId;
    private Integer productId;
    private String serialNumber;

    /** api 底层实现类 */
    private WindowsUSB usbApi;

    public UsbDevice(Integer vid, Integer pid,String serialNumber,Long deviceHandle,int index) {
        this.usbApi = WindowsUSB.getInstance();
        this.vendorId = vid;
        this.productId = pid;
        this.serialNumber = serialNumber;
        this.deviceHandle = deviceHandle;
        this.index = index;
    }

    /** 发送命令 */
    public String sendCommand(String sCommand, int replyLength) {
        String reply;
        if (OSystem.isLinux()) {
            // On Linux the command length is passed as well.
            reply = usbApi.OrderUPS(sCommand, sCommand.length(), replyLength,deviceHandle);
        } else {
            reply = usbApi.OrderUPS(sCommand, replyLength,deviceHandle);
        }
        // A non-empty reply always ends in a carriage return, for example "OK" becomes "OK\r";
        // null or empty replies are returned as they are.
        if (ObjectUtil.isNotEmpty(reply) && !reply.endsWith("\r")) {
            reply = reply + "\r";
        }
        return reply;
    }

    /**关闭设备 */
    public void close(){
        // The native close runs only on Windows; on other systems only the handle field is reset
        // to 0.
        if(OSystem.isWin() && deviceHandle != null){
            usbApi.closeUSB(deviceHandle);
        }
        deviceHandle = 0L;
    }

    /** 重新打开设备 */
    public boolean reOpen(){
        close();
        // 如果是mac，通过pid、vid和serialNumber重新查找设备
        if(OSystem.isMac()){
            deviceHandle = usbApi.findDevice(productId,vendorId,serialNumber);
        }else{
            // 如果是windows或者linux，通过index来查找设备
            if(usbApi.findUSBDevices(this.serialNumber, this.productId, this.vendorId, index) == 1)
                deviceHandle = usbApi.getHandleByIndex(index);
        }
        // 句柄不为0表示打开成功
        return !deviceHandle.equals(0L);
    }
}
