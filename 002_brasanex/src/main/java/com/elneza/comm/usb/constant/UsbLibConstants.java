package com.elneza.comm.usb.constant;

public interface UsbLibConstants {

	// usb动态库用途
	int LINUX_USB_NOT_SURE = -1; // 不确定，待初始化
	
	int LINUX_USB_NORMAL = 0; // Linux数据通信usb
	
	int LINUX_USB_SO = 1; // .so升级
	
	int LINUX_USB_EXS = 2; // .exs升级
}
