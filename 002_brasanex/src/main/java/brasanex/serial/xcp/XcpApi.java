package brasanex.serial.xcp;

/**
 * The main xcp API from native methods.<br>
 * 所有的int类型都被假定为32位。
 */
public interface XcpApi {
	/**
	 * Select the host and port of the server to connect to.
	 * @param ip ip address
	 * @param port port
	 * @return True on success.
	 */
	public boolean open(String ip, int port);

	/**
	 * 查询UPS类型
	 * @param connectType 连接方式
	 * @param newDescFile 指定xcp描述文件路径
	 * @param address 例如：TCPIP &lt;ip&gt; &lt;port&gt; &lt;community&gt; &lt;password&gt;
	 * @param timeout 超时时间
	 * @param retries 重试次数
	 * @param baudrate 波特率
	 * @return 返回0 表示失败，返回值大于0表示类型编号
	 */
	public int search(int connectType, String newDescFile, String address, int timeout, int retries, int baudrate);

	/**
	 * Return whether or not the connection is open.
	 * @return True or false
	 */
	public boolean isOpen();

	/**
	 * Close the connection.
	 * @return 1 on success, 0 if not open, -1 on error
	 */
	public int close();

	/**
	 * @return true as soon as this API method can be called
	 */
	public boolean isXcpDriver();

	/**
	 * 成功false，失败true
	 * @return boolean
	 */
	public boolean loadDescFromFile();

	/**
	 * Sets the default timeout
	 * @param milliseconds timeout
	 * @return 1 on success, 0 if not open, -1 on error
	 */
	public int setDefaultTimeout(int milliseconds);

	/**
	 * 查询UPS类型，类型未定能返回为0。可通过加载描述文件的方法获取设备类型。
	 * @return 设备类型编号
	 */
	public int getXcpDeviceType();

	/**
	 * Report the connection style.
	 * @return Connection Style
	 */
	public int getConnectionStyle() throws XCPException;

	/**
	 * Report the connection address.
	 * @return address string
	 */
	public String getConnectionAddress() throws XCPException;

	/**
	 * @return password string
	 */
	public String getConnectionPassword() throws XCPException;

	/**
	 * Report the connection rate.
	 * @return Connection rate (also known as connection port)
	 */
	public int getConnectionRate() throws XCPException;

	/**
	 * 获取指定点。int参数用short共享内存进行，以保证精度。
	 * 不能引用<i>computeValue.xrfDevice</i>
	 * @param group 04,05
	 * @param mid 测量点编号
	 * @param index， 1/2/3
	 * @param attribute 属性。
	 * @param computeValue 保存最终结果
	 * @return nonzero on error, 0 on success
	 */
	public int getValue(int group, int mid, int index, int attribute, XCPData computeValue);

	/**
	 * 发送控制命令。
	 * @param group 组
	 * @param mid 控制点编号
	 * @param value 控制值
	 * @param param 附加参数
	 * @return nonzero on error, 0 on success
	 */
	public int sendControl(int group, int mid, long value, long param) throws XCPException;

	/**
	 * C2开关控制。
	 * @param group 04
	 * @param mid 控制点编号
	 * @param xrfDevice 控制点的设备编号
	 * @param attribute 控制点的属性编号
	 * @param computeValue 保存计算数据
	 * @return nonzero on error, 0 on success
	 */
	public int getBooleanValue(int group, long mid, long xrfDevice, int attribute, XCPData computeValue);

	/**
	 * 设置值
	 * @param group 04,05
	 * @param mid 控制点
	 * @param value int参数用short共享内存进行，以保证精度。
	 * @return nonzero on error, 0 on success
	 */
	public int setValue(int group, long mid, long value) throws XCPException;

	/**
	 * 过期某一数据块
	 * @param type 数据块的类型，具体取值根据实现而定。
	 * @param index 如果数据块有编号，可以指定要过期的数据块编号。
	 * @return 返回是否过期成功，0表示失败，其他数值表示成功。
	 */
	public int expireBlock(int type, int index, byte[] auth);

	/**
	 * Send debug output in calls of native methods so developers can more
	 * easily see what is happening.
	 */
	public void setDebug();

	/**
	 * @return version string or null on error
	 */
	public String getVersion() throws XCPException;
	
	/**
	 * @param foundDevices
	 * @param maxDevices
	 * @param baudRate
	 * @return
	 */
	public int findAllUsb(XCPDeviceData[] foundDevices, int maxDevices, int baudRate);
	
	public int searchOneUsb(int devID, int baudRate, String newDescFile);

	public int writeCommand(byte[] payload, int code, XCPData computeValue) throws XCPException ;

	public int readData(byte[] payload, int code, XCPData computeValue)throws XCPException ;

	/**
	 * 获取指定点属性。
	 * @param mid
	 * @return 属性值
	 */
	int getAttribute(int mid);
}
