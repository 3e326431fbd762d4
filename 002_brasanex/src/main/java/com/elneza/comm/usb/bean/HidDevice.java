/*
 * Wraps one HID device, identified by vendor id and serial number, around its own HidApiWrapper.
 * Callers open it, read or write integer values by command code, and then close it. Lombok @Data
 * generates the accessors.
 */
package com.elneza.comm.usb.bean;

import lombok.Data;

import brasanex.hid.HidApi;
import brasanex.hid.HidApiWrapper;
import brasanex.serial.xcp.XCPData;

/**
 * hid设备类：
 * 过程：找一个hid设备打开，发送getdata读取数据，再关闭hid设备
 */
@Data
public class HidDevice{

    /** <p>厂商Id</p> */
    private Integer vendorId;
    /** <p>序列号</p> */
    private String serialNumber;
    /** <p>hid Api</p> */
    private HidApi hidApi;


    public HidDevice(Integer vid, String sn){
        // 利用hid 把api 封装层wrapper
        hidApi = new HidApiWrapper();
        this.vendorId = vid;
        this.serialNumber = sn;
    }

    /** 打开hid设备 */
    public boolean open(){
        // Passes 0 as the second argument; the delay of 50 is set whatever the open returned, and
        // success means a return of 0.
        int ret = hidApi.openOneDevice(this.vendorId,0,this.serialNumber);
        hidApi.setDelay(50);
        return ret == 0;
    }

    /** 关闭hid设备 */
    public boolean close(){
        return hidApi.close() == 0;
    }

    /** 读取数据 */
    public int getData(int command, XCPData data){
        // The library's return code is passed through unchanged, with the value written into data.
        return hidApi.getIntValue(command,data);
    }

    /** 写入数据 */
    public int setData(int command, int value){
        return hidApi.setIntValue(command,value);
    }

    /** 使全部数据过期 */
    public boolean expiredAllData(){
        return hidApi.expiredAllData();
    }
}
