package brasanex.shut.parser;

/**
 * HID 数据路径常量
 *
 */
public interface ConstHidPath {

	/*
	 * 电池平衡充电结束,终止充电
	 */
	public static final String BATTERY_PRESENT_STATUS_TERMINATE_CHARGE = "Battery.PresentStatus.TerminateCharge";

	/**
	 * 电池放电结束,终止放电
	 */
	public static final String BATTERY_PRESENT_STATUS_TERMINATE_DISCHARGE = "Battery.PresentStatus.TerminateDischarge";

	/**
	 * 剩余容量低于上限
	 */
	public static final String BATTERY_PRESENT_STATUS_BELOW_REMAINING_CAP_LIMIT = "Battery.PresentStatus.BelowRemainingCapLimit";

	/**
	 * 剩余容量时间限制已到
	 */
	public static final String BATTERY_PRESENT_STATUS_REMAINING_TIME_LMT_EXPIRED = "Battery.PresentStatus.RemainingTimeLmtExpired";

	/**
	 * 正在充电
	 */
	public static final String BATTERY_PRESENT_STATUS_CHARGING = "Battery.PresentStatus.Charging";

	/**
	 * 正在放电
	 */
	public static final String BATTERY_PRESENT_STATUS_DISCHARGING = "Battery.PresentStatus.Discharging";

	/**
	 * 充电完成
	 */
	public static final String BATTERY_PRESENT_STATUS_FULLY_CHARGED = "Battery.PresentStatus.FullyCharged";

	/**
	 * 放电完成
	 */
	public static final String BATTERY_PRESENT_STATUS_FULLY_DISCHARGED = "Battery.PresentStatus.FullyDischarged";

	/**
	 * 处于电池条件限制状态
	 */
	public static final String BATTERY_PRESENT_STATUS_CONDITIONING_FLAG = "Battery.PresentStatus.ConditioningFlag";

	/**
	 * 性能下降,需要更换
	 */
	public static final String BATTERY_PRESENT_STATUS_NEED_REPLACEMENT = "Battery.PresentStatus.NeedReplacement";

	/**
	 * 交流输入存在
	 */
	public static final String BATTERY_PRESENT_STATUS_ACPRESENT = "Battery.PresentStatus.ACPresent";

	/**
	 * 电池存在
	 */
	public static final String BATTERY_PRESENT_STATUS_BATTERY_PRESENT = "Battery.PresentStatus.BatteryPresent";

	/*
	 * 电源故障
	 */
	public static final String BATTERY_PRESENT_STATUS_POWER_FAIL = "Battery.PresentStatus.PowerFail";

	/*
	 * 可听见报警器静音
	 */
	public static final String BATTERY_PRESENT_STATUS_ALARM_INHIBITED = "Battery.PresentStatus.AlarmInhibited";

	/*
	 * 热敏电阻低于正常范围
	 */
	public static final String BATTERY_PRESENT_STATUS_THERMISTOR_UNDER_RANGE = "Battery.PresentStatus.ThermistorUnderRange";

	/**
	 * 超出预定热敏电阻温度
	 */
	public static final String BATTERY_PRESENT_STATUS_THERMISTOR_HOT = "Battery.PresentStatus.ThermistorHot";

	/**
	 * 低于预定的热敏电阻温度
	 */
	public static final String BATTERY_PRESENT_STATUS_THERMISTOR_COLD = "Battery.PresentStatus.ThermistorCold";

	/**
	 * 热敏电阻超出正常范围
	 */
	public static final String BATTERY_PRESENT_STATUS_THERMISTOR_OVER_RANGE = "Battery.PresentStatus.ThermistorOverRange";

	/**
	 * 电压超出正常范围
	 */
	public static final String BATTERY_PRESENT_STATUS_VOLTAGE_OUT_OF_RANGE = "Battery.PresentStatus.VoltageOutOfRange";

	/**
	 * 电流超出正常范围
	 */
	public static final String BATTERY_PRESENT_STATUS_CURRENT_OUT_OF_RANGE = "Battery.PresentStatus.CurrentOutOfRange";

	/**
	 * 电流没稳定
	 */
	public static final String BATTERY_PRESENT_STATUS_CURRENT_NOT_REGULATED = "Battery.PresentStatus.CurrentNotRegulated";

	/**
	 * 电压没稳定下来
	 */
	public static final String BATTERY_PRESENT_STATUS_VOLTAGE_NOT_REGULATED = "Battery.PresentStatus.VoltageNotRegulated";

	/**
	 * 标称电池电压定义的电池系列的电池模块的额定电压,如果设备有几个串联的电池模块,它包括电池模块的总电压。
	 */
	public static final String BATTERY_SYSTEM_BATTERY_CONFIG_VOLTAGE = "BatterySystem.Battery.ConfigVoltage";

	/**
	 * 标称电池电压定义的电池系列的电池模块的额定电压,如果设备有几个串联的电池模块,它包括电池模块的总电压。
	 */
	public static final String BATTERY_CONFIG_VOLTAGE = "Battery.ConfigVoltage";

	/**
	 * 电池组所在测量时间测量的端电压,测量单位由电池的设备化学性质定义
	 */
	public static final String BATTERY_SYSTEM_BATTERY_VOLTAGE = "BatterySystem.Battery.Voltage";

	/**
	 * 电池系列中电池组所在测量时间测量的端电压,测量单位由电池的设备化学性质定义
	 */
	public static final String BATTERY_VOLTAGE = "Battery.Voltage";

	/**
	 * 已连接到储能系统的温度模块测量的温度
	 */
	public static final String BATTERY_SYSTEM_TEMPERATURE = "BatterySystem.Temperature";

	/**
	 * 电池温度,单位:℃
	 */
	public static final String BATTERY_TEMPERATURE = "Battery.Temperature";

	/**
	 * 电池测试命令
	 */
	public static final String BATTERY_SYSTEM_TEST = "BatterySystem.Test";

	/**
	 * 电池测试命令
	 */
	public static final String BATTERY_TEST = "Battery.Test";

	/**
	 * 电池系统中电池组件的设计容量
	 */
	public static final String BATTERY_SYSTEM_BATTERY_DESIGN_CAPACITY = "BatterySystem.Battery.DesignCapacity";

	/*
	 * 电池系统中电池组件的剩余容量
	 */
	public static final String BATTERY_SYSTEM_BATTERY_REMAINING_CAPACITY = "BatterySystem.Battery.RemainingCapacity";

	/*
	 * 电池剩余容量，单位%
	 */
	public static final String BATTERY_REMAINING_CAPACITY = "Battery.RemainingCapacity";

	/*
	 * 剩余容量时间限制
	 */
	public static final String BATTERY_REMAINING_TIME_LIMIT = "Battery.RemainingTimeLimit";

	/*
	 * 电池系统中电池组件的剩余运行时间
	 */
	public static final String BATTERY_SYSTEM_BATTERY_RUN_TIME_TO_EMPTY = "BatterySystem.Battery.RunTimeToEmpty";

	/*
	 * 电池运行时间，单位:分钟
	 */
	public static final String BATTERY_RUN_TIME_TO_EMPTY = "Battery.RunTimeToEmpty";

	/*
	 * 控制电池系统的可听报警装置
	 */
	public static final String BATTERY_SYSTEM_BATTERY_AUDIBLE_ALARM_CONTROL = "BatterySystem.Battery.AudibleAlarmControl";

	/*
	 * 电池数量
	 */
	public static final String BATTERY_SYSTEM_BATTERY_COUNT_MGE = "BatterySystem.Battery.Count_MGE";

	/*
	 * 深度放电保护
	 */
	public static final String BATTERY_SYSTEM_BATTERY_DEEP_DISCHARGE_PROTECTION_MGE = "BatterySystem.Battery.DeepDischargeProtection_MGE";

	/*
	 * 状态补偿
	 */
	public static final String BATTERY_SYSTEM_BATTERY_PRESENT_STATUS_COMPENSATION_MGE = "BatterySystem.Battery.PresentStatus.Compensation_MGE";

	/*
	 * 电流限制
	 */
	public static final String BATTERY_SYSTEM_BATTERY_PRESENT_STATUS_CURRENT_LIMITATION_MGE = "BatterySystem.Battery.PresentStatus.CurrentLimitation_MGE";

	/*
	 * 熔断故障
	 */
	public static final String BATTERY_SYSTEM_BATTERY_PRESENT_STATUS_FUSE_FAULT_MGE = "BatterySystem.Battery.PresentStatus.FuseFault_MGE";

	/*
	 * 电压过高
	 */
	public static final String BATTERY_SYSTEM_BATTERY_PRESENT_STATUS_VOLTAGE_TOO_HIGH_MGE = "BatterySystem.Battery.PresentStatus.VoltageTooHigh_MGE";

	/*
	 * 状态良好标志
	 */
	public static final String BATTERY_SYSTEM_BATTERY_PRESENT_STATUS_GOOD = "BatterySystem.Battery.PresentStatus.Good";

	/*
	 * 温度过高
	 */
	public static final String BATTERY_SYSTEM_BATTERY_PRESENT_STATUS_OVER_TEMPERATURE = "BatterySystem.Battery.PresentStatus.OverTemperature";

	/*
	 * 存在标志
	 */
	public static final String BATTERY_SYSTEM_BATTERY_PRESENT_STATUS_PRESENT = "BatterySystem.Battery.PresentStatus.Present";

	/*
	 * 测试周期：表示测试命令之间的天数
	 */
	public static final String BATTERY_SYSTEM_BATTERY_TEST_PERIOD = "BatterySystem.Battery.TestPeriod";

	/*
	 * 电池测试
	 */
	public static final String BATTERY_SYSTEM_BATTERY_TEST = "BatterySystem.Battery.Test";

	/*
	 * 平均充电时间
	 */
	public static final String BATTERY_SYSTEM_BATTERY_AVERAGE_TIME_TO_FULL = "BatterySystem.Battery.AverageTimeToFull";

	/*
	 * 电池测试是否可由用户命令取消
	 */
	public static final String BATTERY_SYSTEM_BATTERY_TEST_SWITCHABLE = "BatterySystem.Battery.TestSwitchable";

	/*
	 * 充电器ABM状态
	 */
	public static final String BATTERY_SYSTEM_CHARGER_ABMSTATUS_MGE = "BatterySystem.Charger.ABMStatus_MGE";

	/*
	 * 充电器的当前充电状态，如升压充电、浮充充电
	 */
	public static final String BATTERY_SYSTEM_CHARGER_STATUS_MGE = "BatterySystem.Charger.Status_MGE";

	/*
	 * 充电类型
	 */
	public static final String BATTERY_SYSTEM_CHARGER_CHARGER_TYPE_MGE = "BatterySystem.Charger.ChargerType_MGE";

	/*
	 * 电流限制
	 */
	public static final String BATTERY_SYSTEM_CHARGER_PRESENT_STATUS_CURRENT_LIMITATION_MGE = "BatterySystem.Charger.PresentStatus.CurrentLimitation_MGE";

	/*
	 * 浮充充电
	 */
	public static final String BATTERY_SYSTEM_CHARGER_PRESENT_STATUS_FLOATING_MGE = "BatterySystem.Charger.PresentStatus.Floating_MGE";

	/*
	 * 热过载
	 */
	public static final String BATTERY_SYSTEM_CHARGER_PRESENT_STATUS_THERMAL_OVERLOAD_MGE = "BatterySystem.Charger.PresentStatus.ThermalOverload_MGE";

	/*
	 * 电压过高
	 */
	public static final String BATTERY_SYSTEM_CHARGER_PRESENT_STATUS_VOLTAGE_TOO_HIGH_MGE = "BatterySystem.Charger.PresentStatus.VoltageTooHigh_MGE";

	/*
	 * 电压太低
	 */
	public static final String BATTERY_SYSTEM_CHARGER_PRESENT_STATUS_VOLTAGE_TOO_LOW_MGE = "BatterySystem.Charger.PresentStatus.VoltageTooLow_MGE";

	/*
	 * 状态良好标志
	 */
	public static final String BATTERY_SYSTEM_CHARGER_PRESENT_STATUS_GOOD = "BatterySystem.Charger.PresentStatus.Good";

	/*
	 * 内部故障
	 */
	public static final String BATTERY_SYSTEM_CHARGER_PRESENT_STATUS_INTERNAL_FAILURE = "BatterySystem.Charger.PresentStatus.InternalFailure";

	/*
	 * 温度过高
	 */
	public static final String BATTERY_SYSTEM_CHARGER_PRESENT_STATUS_OVER_TEMPERATURE = "BatterySystem.Charger.PresentStatus.OverTemperature";

	/*
	 * 正在使用标志
	 */
	public static final String BATTERY_SYSTEM_CHARGER_PRESENT_STATUS_USED = "BatterySystem.Charger.PresentStatus.Used";

	/*
	 * 断路器动作
	 */
	public static final String BATTERY_SYSTEM_INPUT_PRESENT_STATUS_CIRCUIT_BREAKER_MGE = "BatterySystem.Input.PresentStatus.CircuitBreaker_MGE";

	/*
	 * 通信故障 状态标志
	 */
	public static final String BATTERY_SYSTEM_BATTERY_PRESENT_STATUS_COMMUNICATION_LOST = "UPS.BatterySystem.Battery.PresentStatus.CommunicationLost";

	/*
	 * 内部故障
	 */
	public static final String BATTERY_SYSTEM_BATTERY_PRESENT_STATUS_INTERNAL_FAILURE = "UPS.BatterySystem.Battery.PresentStatus.InternalFailure";

	/*
	 * 电池化学成分
	 */
	public static final String BATTERY_SYSTEM_BATTERY_TECHNOLOGY = "UPS.BatterySystem.Battery.Technology";

	/*
	 * 健康状态
	 */
	public static final String BATTERY_SYSTEM_BATTERY_1_STATE_OF_HEALTH = "UPS.BatterySystem.Battery[1].StateOfHealth";

	/*
	 * 设备存在标志
	 */
	public static final String BATTERY_SYSTEM_BATTERY_1_PRESENT_STATUS_PRESENT = "UPS.BatterySystem.Battery[1].PresentStatus.Present";

	/*
	 * 通讯故障标志位
	 */
	public static final String BATTERY_SYSTEM_BATTERY_1_PRESENT_STATUS_COMMUNICATION_LOST = "UPS.BatterySystem.Battery[1].PresentStatus.CommunicationLost";

	/*
	 * 需要维护标志
	 */
	public static final String BATTERY_SYSTEM_BATTERY_1_PRESENT_STATUS_NEED_REPLACEMENT = "UPS.BatterySystem.Battery[1].PresentStatus.NeedReplacement";

	/*
	 * 设备状态
	 */
	public static final String BATTERY_SYSTEM_BATTERY_1_PRESENT_STATUS_STATUS = "UPS.BatterySystem.Battery[1].PresentStatus.Status";

	/*
	 * 剩余电量
	 */
	public static final String BATTERY_SYSTEM_BATTERY_1_REMAINING_CAPACITY = "UPS.BatterySystem.Battery[1].RemainingCapacity";

	/*
	 * 健康状态：0-100%，100表示电池全新
	 */
	public static final String BATTERY_SYSTEM_BATTERY_2_STATE_OF_HEALTH = "UPS.BatterySystem.Battery[2].StateOfHealth";

	/*
	 * 设备存在标志
	 */
	public static final String BATTERY_SYSTEM_BATTERY_2_PRESENT_STATUS_PRESENT = "UPS.BatterySystem.Battery[2].PresentStatus.Present";

	/*
	 * 通讯故障 标志
	 */
	public static final String BATTERY_SYSTEM_BATTERY_2_PRESENT_STATUS_COMMUNICATION_LOST = "UPS.BatterySystem.Battery[2].PresentStatus.CommunicationLost";

	/*
	 * 是否需要维护
	 */
	public static final String BATTERY_SYSTEM_BATTERY_2_PRESENT_STATUS_NEED_REPLACEMENT = "UPS.BatterySystem.Battery[2].PresentStatus.NeedReplacement";

	/*
	 * 设备状态
	 */
	public static final String BATTERY_SYSTEM_BATTERY_2_PRESENT_STATUS_STATUS = "UPS.BatterySystem.Battery[2].PresentStatus.Status";

	/*
	 * 剩余的电池容量
	 */
	public static final String BATTERY_SYSTEM_BATTERY_2_REMAINING_CAPACITY = "UPS.BatterySystem.Battery[2].RemainingCapacity";

	/*
	 * 健康状态，百分数，百分数越高说明电池越健康
	 */
	public static final String BATTERY_SYSTEM_BATTERY_3_STATE_OF_HEALTH = "UPS.BatterySystem.Battery[3].StateOfHealth";

	/*
	 * 设备存在标志
	 */
	public static final String BATTERY_SYSTEM_BATTERY_3_PRESENT_STATUS_PRESENT = "UPS.BatterySystem.Battery[3].PresentStatus.Present";

	/*
	 * 通信故障标志
	 */
	public static final String BATTERY_SYSTEM_BATTERY_3_PRESENT_STATUS_COMMUNICATION_LOST = "UPS.BatterySystem.Battery[3].PresentStatus.CommunicationLost";

	/*
	 * 需要维护
	 */
	public static final String BATTERY_SYSTEM_BATTERY_3_PRESENT_STATUS_NEED_REPLACEMENT = "UPS.BatterySystem.Battery[3].PresentStatus.NeedReplacement";

	/*
	 * 设备状态
	 */
	public static final String BATTERY_SYSTEM_BATTERY_3_PRESENT_STATUS_STATUS = "UPS.BatterySystem.Battery[3].PresentStatus.Status";

	/*
	 * 剩余的电池容量
	 */
	public static final String BATTERY_SYSTEM_BATTERY_3_REMAINING_CAPACITY = "UPS.BatterySystem.Battery[3].RemainingCapacity";

	/*
	 * 健康状态：0-100%，100表示电池全新
	 */
	public static final String BATTERY_SYSTEM_BATTERY_4_STATE_OF_HEALTH = "UPS.BatterySystem.Battery[4].StateOfHealth";

	/*
	 * 设备存在标志
	 */
	public static final String BATTERY_SYSTEM_BATTERY_4_PRESENT_STATUS_PRESENT = "UPS.BatterySystem.Battery[4].PresentStatus.Present";

	/*
	 * 通信故障标志 ，0正常，1故障
	 */
	public static final String BATTERY_SYSTEM_BATTERY_4_PRESENT_STATUS_COMMUNICATION_LOST = "UPS.BatterySystem.Battery[4].PresentStatus.CommunicationLost";

	/*
	 * 是否需要维护
	 */
	public static final String BATTERY_SYSTEM_BATTERY_4_PRESENT_STATUS_NEED_REPLACEMENT = "UPS.BatterySystem.Battery[4].PresentStatus.NeedReplacement";

	/*
	 * 设备状态
	 */
	public static final String BATTERY_SYSTEM_BATTERY_4_PRESENT_STATUS_STATUS = "UPS.BatterySystem.Battery[4].PresentStatus.Status";

	/*
	 * 剩余的电池容量
	 */
	public static final String BATTERY_SYSTEM_BATTERY_4_REMAINING_CAPACITY = "UPS.BatterySystem.Battery[4].RemainingCapacity";

	/*
	 * 健康状态：0-100%，100表示电池全新
	 */
	public static final String BATTERY_SYSTEM_BATTERY_5_STATE_OF_HEALTH = "UPS.BatterySystem.Battery[5].StateOfHealth";

	/*
	 * 设备存在状态
	 */
	public static final String BATTERY_SYSTEM_BATTERY_5_PRESENT_STATUS_PRESENT = "UPS.BatterySystem.Battery[5].PresentStatus.Present";

	/*
	 * 通信故障标志
	 */
	public static final String BATTERY_SYSTEM_BATTERY_5_PRESENT_STATUS_COMMUNICATION_LOST = "UPS.BatterySystem.Battery[5].PresentStatus.CommunicationLost";

	/*
	 * 需要维护
	 */
	public static final String BATTERY_SYSTEM_BATTERY_5_PRESENT_STATUS_NEED_REPLACEMENT = "UPS.BatterySystem.Battery[5].PresentStatus.NeedReplacement";

	/*
	 * 设备状态
	 */
	public static final String BATTERY_SYSTEM_BATTERY_5_PRESENT_STATUS_STATUS = "UPS.BatterySystem.Battery[5].PresentStatus.Status";

	/*
	 * 剩余的电池容量
	 */
	public static final String BATTERY_SYSTEM_BATTERY_5_REMAINING_CAPACITY = "UPS.BatterySystem.Battery[5].RemainingCapacity";

	/*
	 * 负载额定功率
	 */
	public static final String FLOW_CONFIG_ACTIVE_POWER = "Flow.ConfigActivePower";

	/*
	 * 额定视在功率
	 */
	public static final String FLOW_CONFIG_APPARENT_POWER = "Flow.ConfigApparentPower";

	/*
	 * 额定电流
	 */
	public static final String FLOW_CONFIG_CURRENT = "Flow.ConfigCurrent";

	/*
	 * 额定频率
	 */

	public static final String FLOW_CONFIG_FREQUENCY = "Flow.ConfigFrequency";

	/*
	 * 额定负载
	 */
	public static final String FLOW_CONFIG_PERCENT_LOAD = "Flow.ConfigPercentLoad";

	/*
	 * 标称电压
	 */
	public static final String FLOW_CONFIG_VOLTAGE = "Flow.ConfigVoltage";

	/*
	 * 额定频率 输入等级配置频率
	 */
	public static final String FLOW_1_CONFIG_FREQUENCY_MGE = "Flow[1].ConfigFrequency_MGE";

	/*
	 * 额定电压 输入等级配置电压
	 */
	public static final String FLOW_1_CONFIG_VOLTAGE_MGE = "Flow[1].ConfigVoltage_MGE";

	/*
	 * 输出额定有功功率
	 */
	public static final String FLOW_4_CONFIG_ACTIVE_POWER_MGE = "Flow[4].ConfigActivePower_MGE";

	/*
	 * 配置视在功率
	 */
	public static final String FLOW_4_CONFIG_APPARENT_POWER_MGE = "Flow[4].ConfigApparentPower_MGE";

	/*
	 * 配置电流
	 */
	public static final String FLOW_4_CONFIG_CURRENT_MGE = "Flow[4].ConfigCurrent_MGE";

	/*
	 * 配置频率
	 */
	public static final String FLOW_4_CONFIG_FREQUENCY_MGE = "Flow[4].ConfigFrequency_MGE";

	/*
	 * 配置负载
	 */
	public static final String FLOW_4_CONFIG_PERCENT_LOAD_MGE = "Flow[4].ConfigPercentLoad_MGE";

	/*
	 * 配置电压
	 */
	public static final String FLOW_4_CONFIG_VOLTAGE_MGE = "Flow[4].ConfigVoltage_MGE";

	/*
	 * 瞬时功率
	 */
	public static final String OUTLET_SYSTEM_OUTLET_ACTIVE_POWER = "OutletSystem.Outlet.ActivePower";

	/*
	 * 关闭延迟：设备先等待一定的时间后才会关闭，单位：秒
	 */
	public static final String OUTLET_SYSTEM_OUTLET_DELAY_BEFORE_SHUTDOWN = "OutletSystem.Outlet.DelayBeforeShutdown";

	/*
	 * 开机延迟
	 */
	public static final String OUTLET_SYSTEM_OUTLET_DELAY_BEFORE_STARTUP = "OutletSystem.Outlet.DelayBeforeStartup";

	/*
	 * 重启延迟
	 */
	public static final String OUTLET_SYSTEM_OUTLET_DELAY_BEFORE_REBOOT = "OutletSystem.Outlet.DelayBeforeReboot";

	/*
	 * 负载
	 */
	public static final String OUTLET_SYSTEM_OUTLET_PERCENT_LOAD = "OutletSystem.Outlet.PercentLoad";

	/*
	 * 输出状态标志
	 */
	public static final String OUTLET_SYSTEM_OUTLET_PRESENT_STATUS_SWITCHABLE = "OutletSystem.Outlet.PresentStatus.Switchable";

	/*
	 * 输出开机状态
	 */
	public static final String OUTLET_SYSTEM_OUTLET_PRESENT_STATUS_SWITCH_ON_OFF = "OutletSystem.Outlet.PresentStatus.SwitchOnOff";

	/*
	 * 输出关闭计时
	 */
	public static final String OUTLET_SYSTEM_OUTLET_SHUTDOWN_TIMER = "OutletSystem.Outlet.ShutdownTimer";

	/*
	 * 定时开机
	 */
	public static final String OUTLET_SYSTEM_OUTLET_STARTUP_TIMER = "OutletSystem.Outlet.StartupTimer";

	/*
	 * 开关标志
	 */
	public static final String OUTLET_SYSTEM_OUTLET_1_PRESENT_STATUS_SWITCHABLE_MGE = "OutletSystem.Outlet[1].PresentStatus.Switchable_MGE";

	/*
	 * 输出组关闭延迟 单位： 秒
	 */
	public static final String OUTLET_SYSTEM_OUTLET_2_DELAY_BEFORE_SHUTDOWN_MGE = "OutletSystem.Outlet[2].DelayBeforeShutdown_MGE";

	/*
	 * 输出组开机延迟 单位： 秒
	 */
	public static final String OUTLET_SYSTEM_OUTLET_2_DELAY_BEFORE_STARTUP_MGE = "OutletSystem.Outlet[2].DelayBeforeStartup_MGE";

	/*
	 * 开关控制标志位
	 */
	public static final String OUTLET_SYSTEM_OUTLET_2_PRESENT_STATUS_SWITCHABLE_MGE = "OutletSystem.Outlet[2].PresentStatus.Switchable_MGE";

	/*
	 * 开关状态标志位
	 */
	public static final String OUTLET_SYSTEM_OUTLET_2_PRESENT_STATUS_SWITCH_ON_OFF_MGE = "OutletSystem.Outlet[2].PresentStatus.SwitchOnOff_MGE";

	/*
	 * 剩余容量停电上限
	 */
	public static final String OUTLET_SYSTEM_OUTLET_2_REMAINING_CAPACITY_LIMIT_MGE = "OutletSystem.Outlet[2].RemainingCapacityLimit_MGE";

	/*
	 * 定时关机
	 */
	public static final String OUTLET_SYSTEM_OUTLET_2_SHUTDOWN_TIMER_MGE = "OutletSystem.Outlet[2].ShutdownTimer_MGE";

	/*
	 * 定时开机
	 */
	public static final String OUTLET_SYSTEM_OUTLET_2_STARTUP_TIMER_MGE = "OutletSystem.Outlet[2].StartupTimer_MGE";

	/*
	 * 默认：输出组关闭延迟 单位：秒
	 */

	public static final String OUTLET_SYSTEM_OUTLET_3_DELAY_BEFORE_SHUTDOWN_MGE = "OutletSystem.Outlet[3].DelayBeforeShutdown_MGE";
	/*
	 * 默认：输出组开机延迟 单位：秒
	 */
	public static final String OUTLET_SYSTEM_OUTLET_3_DELAY_BEFORE_STARTUP_MGE = "OutletSystem.Outlet[3].DelayBeforeStartup_MGE";

	/*
	 * 开关控制标志位
	 */
	public static final String OUTLET_SYSTEM_OUTLET_3_PRESENT_STATUS_SWITCHABLE_MGE = "OutletSystem.Outlet[3].PresentStatus.Switchable_MGE";
	/*
	 * 默认：开关状态标志位
	 */
	public static final String OUTLET_SYSTEM_OUTLET_3_PRESENT_STATUS_SWITCH_ON_OFF_MGE = "OutletSystem.Outlet[3].PresentStatus.SwitchOnOff_MGE";
	/*
	 * 默认：剩余容量停电上限 单位：%
	 */
	public static final String OUTLET_SYSTEM_OUTLET_3_REMAINING_CAPACITY_LIMIT_MGE = "OutletSystem.Outlet[3].RemainingCapacityLimit_MGE";
	/*
	 * 默认：定时关机功能
	 */
	public static final String OUTLET_SYSTEM_OUTLET_3_SHUTDOWN_TIMER_MGE = "OutletSystem.Outlet[3].ShutdownTimer_MGE";
	/*
	 * 默认：定时开机功能
	 */
	public static final String OUTLET_SYSTEM_OUTLET_3_STARTUP_TIMER_MGE = "OutletSystem.Outlet[3].StartupTimer_MGE";
	/*
	 * 打印（后备输出组）：输出组关闭延迟 单位：秒
	 */
	public static final String OUTLET_SYSTEM_OUTLET_4_DELAY_BEFORE_SHUTDOWN_MGE = "OutletSystem.Outlet[4].DelayBeforeShutdown_MGE";
	/*
	 * 打印（后备输出组）：输出组开机延迟 单位：秒
	 */
	public static final String OUTLET_SYSTEM_OUTLET_4_DELAY_BEFORE_STARTUP_MGE = "OutletSystem.Outlet[4].DelayBeforeStartup_MGE";
	/*
	 * 开关控制标志位
	 */

	public static final String OUTLET_SYSTEM_OUTLET_4_PRESENT_STATUS_SWITCHABLE_MGE = "OutletSystem.Outlet[4].PresentStatus.Switchable_MGE";
	/*
	 * 开关状态标志位
	 */
	public static final String OUTLET_SYSTEM_OUTLET_4_PRESENT_STATUS_SWITCH_ON_OFF_MGE = "OutletSystem.Outlet[4].PresentStatus.SwitchOnOff_MGE";
	/*
	 * 剩余容量停机上限
	 */
	public static final String OUTLET_SYSTEM_OUTLET_4_REMAINING_CAPACITY_LIMIT_MGE = "OutletSystem.Outlet[4].RemainingCapacityLimit_MGE";
	/*
	 * 定时关机功能
	 */

	public static final String OUTLET_SYSTEM_OUTLET_4_SHUTDOWN_TIMER_MGE = "OutletSystem.Outlet[4].ShutdownTimer_MGE";
	/*
	 * 定时开机功能
	 */
	public static final String OUTLET_SYSTEM_OUTLET_4_STARTUP_TIMER_MGE = "OutletSystem.Outlet[4].StartupTimer_MGE";
	/*
	 * 打印（关键输出组）：输出组关闭延迟 单位：秒
	 */
	public static final String OUTLET_SYSTEM_OUTLET_5_DELAY_BEFORE_SHUTDOWN_MGE = "OutletSystem.Outlet[5].DelayBeforeShutdown_MGE";
	/*
	 * 打印（关键输出组）：输出组开机延迟 单位：秒
	 */
	public static final String OUTLET_SYSTEM_OUTLET_5_DELAY_BEFORE_STARTUP_MGE = "OutletSystem.Outlet[5].DelayBeforeStartup_MGE";
	/*
	 * 开关控制标志位
	 */
	public static final String OUTLET_SYSTEM_OUTLET_5_PRESENT_STATUS_SWITCHABLE_MGE = "OutletSystem.Outlet[5].PresentStatus.Switchable_MGE";

	/*
	 * 开关状态标志位
	 */
	public static final String OUTLET_SYSTEM_OUTLET_5_PRESENT_STATUS_SWITCH_ON_OFF_MGE = "OutletSystem.Outlet[5].PresentStatus.SwitchOnOff_MGE";
	/*
	 * 剩余容量停机上限
	 */
	public static final String OUTLET_SYSTEM_OUTLET_5_REMAINING_CAPACITY_LIMIT_MGE = "OutletSystem.Outlet[5].RemainingCapacityLimit_MGE";
	/*
	 * 定时关机功能
	 */
	public static final String OUTLET_SYSTEM_OUTLET_5_SHUTDOWN_TIMER_MGE = "OutletSystem.Outlet[5].ShutdownTimer_MGE";
	/*
	 * 定时开机功能
	 */
	public static final String OUTLET_SYSTEM_OUTLET_5_STARTUP_TIMER_MGE = "OutletSystem.Outlet[5].StartupTimer_MGE";
	/*
	 * 输出数量
	 */
	public static final String OUTLET_SYSTEM_OUTLET_1_COUNT_MGE = "OutletSystem.Outlet[1].Count_MGE";

	/*
	 * 内部故障
	 */
	public static final String POWER_CONVERTER_CHOPPER_PRESENT_STATUS_INTERNAL_FAILURE_MGE = "PowerConverter.Chopper.PresentStatus.InternalFailure_MGE";

	/*
	 * 电源类型状况
	 */
	public static final String POWER_CONVERTER_CONVERTER_TYPE_MGE = "PowerConverter.ConverterType_MGE";

	/*
	 * UPS运行模式状态
	 */
	public static final String POWER_CONVERTER_TYPE_MGE = "PowerConverter.Type_MGE";

	/*
	 * 变频器模式
	 */
	public static final String POWER_CONVERTER_FREQUENCY_CONVERTER_MODE_MGE = "PowerConverter.FrequencyConverterMode_MGE";

	/*
	 * 变频器模式设置
	 */
	public static final String POWER_CONVERTER_FREQUENCY_CONVERTER_MODE_SETTING_MGE = "PowerConverter.FrequencyConverterModeSetting_MGE";

	/*
	 * 标称输入电压
	 */
	public static final String POWER_SUMMARY_INPUT_CONFIG_VOLTAGE = "PowerSummary.Input.ConfigVoltage";

	/*
	 * 电压有效值（RMS），单位电压伏。
	 */
	public static final String POWER_SUMMARY_INPUT_VOLTAGE = "PowerSummary.Input.Voltage";

	/*
	 * 输入频率
	 */
	public static final String POWER_CONVERTER_INPUT_FREQUENCY = "PowerConverter.Input.Frequency";

	/*
	 * 输入电压
	 */
	public static final String POWER_CONVERTER_INPUT_VOLTAGE = "PowerConverter.Input.Voltage";

	/*
	 * 当前输入电压
	 */
	public static final String INPUT_VOLTAGE = "Input.Voltage";

	/*
	 * 输入存在标志
	 */
	public static final String POWER_CONVERTER_INPUT_PRESENT_STATUS_PRESENT = "PowerConverter.Input.PresentStatus.Present";

	/*
	 * 状态良好标志，0=有故障
	 */
	public static final String POWER_CONVERTER_INPUT_PRESENT_STATUS_GOOD = "PowerConverter.Input.PresentStatus.Good";

	/*
	 * 内部故障：设备需要维护
	 */
	public static final String POWER_CONVERTER_INPUT_PRESENT_STATUS_INTERNAL_FAILURE = "PowerConverter.Input.PresentStatus.InternalFailure";

	/*
	 * 电压超出正常范围：电源达到预定义的最小（最大）电压容限（枚举位，0=正常范围；1=范围外）
	 */
	public static final String POWER_CONVERTER_INPUT_PRESENT_STATUS_VOLTAGE_OUT_OF_RANGE = "PowerConverter.Input.PresentStatus.VoltageOutOfRange";

	/*
	 * 频率超出正常范围：电源达到预定义的最小（最大）频率容限。（枚举位，0=正常范围；1=范围外）
	 */
	public static final String POWER_CONVERTER_INPUT_PRESENT_STATUS_FREQUENCY_OUT_OF_RANGE = "PowerConverter.Input.PresentStatus.FrequencyOutOfRange";

	/*
	 * 过载：DeviceChain中电源元素运行在或在范围外，超出标称能力。
	 */
	public static final String POWER_CONVERTER_INPUT_PRESENT_STATUS_OVERLOAD = "PowerConverter.Input.PresentStatus.Overload";

	/*
	 * 过压充电
	 */
	public static final String POWER_CONVERTER_INPUT_PRESENT_STATUS_OVER_CHARGED = "PowerConverter.Input.PresentStatus.OverCharged";

	/*
	 * 超出温度
	 */
	public static final String POWER_CONVERTER_INPUT_PRESENT_STATUS_OVER_TEMPERATURE = "PowerConverter.Input.PresentStatus.OverTemperature";

	/*
	 * 请求停机:设备已请求从备用电源关闭
	 */
	public static final String POWER_CONVERTER_INPUT_PRESENT_STATUS_SHUTDOWN_REQUESTED = "PowerConverter.Input.PresentStatus.ShutdownRequested";

	/*
	 * 即将停机:设备将在一段时间后关闭电源
	 */
	public static final String POWER_CONVERTER_INPUT_PRESENT_STATUS_SHUTDOWN_IMMINENT = "PowerConverter.Input.PresentStatus.ShutdownImminent";

	/*
	 * 正在使用标志
	 */
	public static final String POWER_CONVERTER_INPUT_PRESENT_STATUS_USED = "PowerConverter.Input.PresentStatus.Used";

	/*
	 * 升压
	 */
	public static final String POWER_CONVERTER_INPUT_PRESENT_STATUS_BOOST = "PowerConverter.Input.PresentStatus.Boost";

	/*
	 * 降压
	 */
	public static final String POWER_CONVERTER_INPUT_PRESENT_STATUS_BUCK = "PowerConverter.Input.PresentStatus.Buck";

	/*
	 * 等待后备电源
	 */
	public static final String POWER_CONVERTER_INPUT_PRESENT_STATUS_AWAITING_POWER = "PowerConverter.Input.PresentStatus.AwaitingPower";

	/*
	 * AC输入自动恢复电源
	 */
	public static final String POWER_CONVERTER_INPUT_1_AUTOMATIC_RESTART_MGE = "PowerConverter.Input[1].AutomaticRestart_MGE";

	/*
	 * 电流
	 */
	public static final String POWER_CONVERTER_INPUT_1_CURRENT_MGE = "PowerConverter.Input[1].Current_MGE";

	/*
	 * 输入频率
	 */
	public static final String POWER_CONVERTER_INPUT_1_FREQUENCY_MGE = "PowerConverter.Input[1].Frequency_MGE";

	/*
	 * 输入相位L1的电流
	 */
	public static final String POWER_CONVERTER_INPUT_1_PHASE_1_CURRENT_MGE = "PowerConverter.Input[1].Phase[1].Current_MGE";

	/*
	 * 输入线路L1的电压
	 */
	public static final String POWER_CONVERTER_INPUT_1_PHASE_1_VOLTAGE_MGE = "PowerConverter.Input[1].Phase[1].Voltage_MGE";

	/*
	 * 输入相位L1至L2的电压
	 */
	public static final String POWER_CONVERTER_INPUT_1_PHASE_12_VOLTAGE_MGE = "PowerConverter.Input[1].Phase[12].Voltage_MGE";

	/*
	 * 输入相位L2的电流
	 */
	public static final String POWER_CONVERTER_INPUT_1_PHASE_2_CURRENT_MGE = "PowerConverter.Input[1].Phase[2].Current_MGE";

	/*
	 * 输入线路L2的电压：中性线N上输入相位L2上的电压
	 */
	public static final String POWER_CONVERTER_INPUT_1_PHASE_2_VOLTAGE_MGE = "PowerConverter.Input[1].Phase[2].Voltage_MGE";

	/*
	 * 输入相位L2至L3的电压
	 */
	public static final String POWER_CONVERTER_INPUT_1_PHASE_23_VOLTAGE_MGE = "PowerConverter.Input[1].Phase[23].Voltage_MGE";

	/*
	 * 输入相位L3中流动的电流
	 */
	public static final String POWER_CONVERTER_INPUT_1_PHASE_3_CURRENT_MGE = "PowerConverter.Input[1].Phase[3].Current_MGE";

	/*
	 * 中性线N上输入相位L3上的电压
	 */
	public static final String POWER_CONVERTER_INPUT_1_PHASE_3_VOLTAGE_MGE = "PowerConverter.Input[1].Phase[3].Voltage_MGE";

	/*
	 * 输入相位L3至L1的电压
	 */
	public static final String POWER_CONVERTER_INPUT_1_PHASE_31_VOLTAGE_MGE = "PowerConverter.Input[1].Phase[31].Voltage_MGE";

	/*
	 * 输入升压模式
	 */
	public static final String POWER_CONVERTER_INPUT_1_PRESENT_STATUS_BOOST_MGE = "PowerConverter.Input[1].PresentStatus.Boost_MGE";

	/*
	 * 输入降压模式
	 */
	public static final String POWER_CONVERTER_INPUT_1_PRESENT_STATUS_BUCK_MGE = "PowerConverter.Input[1].PresentStatus.Buck_MGE";

	/*
	 * 断路器故障：断路器位于电源和设备之间，已跳闸
	 */
	public static final String POWER_CONVERTER_INPUT_1_PRESENT_STATUS_CIRCUIT_BREAKER_MGE = "PowerConverter.Input[1].PresentStatus.CircuitBreaker_MGE";

	/*
	 * 频率范围之外，设备的输入线上的当前频率超出其标称值
	 */
	public static final String POWER_CONVERTER_INPUT_1_PRESENT_STATUS_FREQUENCY_OUT_OF_RANGE_MGE = "PowerConverter.Input[1].PresentStatus.FrequencyOutOfRange_MGE";

	/*
	 * 熔断故障
	 */
	public static final String POWER_CONVERTER_INPUT_1_PRESENT_STATUS_FUSE_FAULT_MGE = "PowerConverter.Input[1].PresentStatus.FuseFault_MGE";

	/*
	 * 内部故障：设备需要维护
	 */
	public static final String POWER_CONVERTER_INPUT_1_PRESENT_STATUS_INTERNAL_FAILURE_MGE = "PowerConverter.Input[1].PresentStatus.InternalFailure_MGE";

	/*
	 * 状态良好
	 */
	public static final String POWER_CONVERTER_INPUT_1_PRESENT_STATUS_GOOD_MGE = "PowerConverter.Input[1].PresentStatus.Good_MGE";

	/*
	 * 正在使用标志
	 */
	public static final String POWER_CONVERTER_INPUT_1_PRESENT_STATUS_USED_MGE = "PowerConverter.Input[1].PresentStatus.Used_MGE";

	/*
	 * 电压超出正常范围：达到预定义的电压容限之外的电压，设备的电压输入线
	 */
	public static final String POWER_CONVERTER_INPUT_1_PRESENT_STATUS_VOLTAGE_OUT_OF_RANGE_MGE = "PowerConverter.Input[1].PresentStatus.VoltageOutOfRange_MGE";

	/*
	 * 电压过高
	 */
	public static final String POWER_CONVERTER_INPUT_1_PRESENT_STATUS_VOLTAGE_TOO_HIGH_MGE = "PowerConverter.Input[1].PresentStatus.VoltageTooHigh_MGE";

	/*
	 * 电压过低
	 */
	public static final String POWER_CONVERTER_INPUT_1_PRESENT_STATUS_VOLTAGE_TOO_LOW_MGE = "PowerConverter.Input[1].PresentStatus.VoltageTooLow_MGE";

	/*
	 * 接线故障：进入设备的一条或多条电源线与规定的周期阶段不匹配
	 */
	public static final String POWER_CONVERTER_INPUT_1_PRESENT_STATUS_WIRING_FAULT_MGE = "PowerConverter.Input[1].PresentStatus.WiringFault_MGE";

	/*
	 * 输入线路的RMS电压
	 */
	public static final String POWER_CONVERTER_INPUT_1_VOLTAGE_MGE = "PowerConverter.Input[1].Voltage_MGE";

	/*
	 * 接线故障检测：设备将检查以避免接线故障
	 */
	public static final String POWER_CONVERTER_INPUT_1_WIRING_FAULT_DETECTION_MGE = "PowerConverter.Input[1].WiringFaultDetection_MGE";

	/*
	 * 输入1模式
	 */
	public static final String POWER_CONVERTER_INPUT_1_MODE_MGE = "PowerConverter.Input[1].Mode_MGE";

	/*
	 * 输入电流
	 */
	public static final String POWER_CONVERTER_INPUT_2_CURRENT_MGE = "PowerConverter.Input[2].Current_MGE";

	/*
	 * 强制转移使能
	 */
	public static final String POWER_CONVERTER_INPUT_2_FORCED_TRANSFER_ENABLE_MGE = "PowerConverter.Input[2].ForcedTransferEnable_MGE";

	/*
	 * 输入线路的频率
	 */
	public static final String POWER_CONVERTER_INPUT_2_FREQUENCY_MGE = "PowerConverter.Input[2].Frequency_MGE";

	/*
	 * 超出容差转移使能
	 */
	public static final String POWER_CONVERTER_INPUT_2_OUT_OF_TOLERANCE_TRANSFER_ENABLE_MGE = "PowerConverter.Input[2].OutOfToleranceTransferEnable_MGE";

	/*
	 * 超载转移使能
	 */
	public static final String POWER_CONVERTER_INPUT_2_OVERLOAD_TRANSFER_ENABLE_MGE = "PowerConverter.Input[2].OverloadTransferEnable_MGE";

	/*
	 * 输入相位L1中流动的电流
	 */
	public static final String POWER_CONVERTER_INPUT_2_PHASE_1_CURRENT_MGE = "PowerConverter.Input[2].Phase[1].Current_MGE";

	/*
	 * 输入线路L1的电压
	 */
	public static final String POWER_CONVERTER_INPUT_2_PHASE_1_VOLTAGE_MGE = "PowerConverter.Input[2].Phase[1].Voltage_MGE";

	/*
	 * 输入相位L1至L2的电压
	 */
	public static final String POWER_CONVERTER_INPUT_2_PHASE_12_VOLTAGE_MGE = "PowerConverter.Input[2].Phase[12].Voltage_MGE";

	/*
	 * 输入相位L2的电流
	 */
	public static final String POWER_CONVERTER_INPUT_2_PHASE_2_CURRENT_MGE = "PowerConverter.Input[2].Phase[2].Current_MGE";

	/*
	 * 输入线路L2的电压
	 */
	public static final String POWER_CONVERTER_INPUT_2_PHASE_2_VOLTAGE_MGE = "PowerConverter.Input[2].Phase[2].Voltage_MGE";

	/*
	 * 输入相位L2至L3的电压
	 */
	public static final String POWER_CONVERTER_INPUT_2_PHASE_23_VOLTAGE_MGE = "PowerConverter.Input[2].Phase[23].Voltage_MGE";

	/*
	 * 输入相位L3中流动的电流
	 */
	public static final String POWER_CONVERTER_INPUT_2_PHASE_3_CURRENT_MGE = "PowerConverter.Input[2].Phase[3].Current_MGE";

	/*
	 * 输入线路L3的电压
	 */
	public static final String POWER_CONVERTER_INPUT_2_PHASE_3_VOLTAGE_MGE = "PowerConverter.Input[2].Phase[3].Voltage_MGE";

	/*
	 * 输入相位L3至L1的电压
	 */
	public static final String POWER_CONVERTER_INPUT_2_PHASE_31_VOLTAGE_MGE = "PowerConverter.Input[2].Phase[31].Voltage_MGE";

	/*
	 * 断路器故障：如果断路器位于电源和设备之间，然后断路器的状态可以用于标记故障
	 */
	public static final String POWER_CONVERTER_INPUT_2_PRESENT_STATUS_CIRCUIT_BREAKER_MGE = "PowerConverter.Input[2].PresentStatus.CircuitBreaker_MGE";

	/*
	 * 频率超出正常范围
	 */
	public static final String POWER_CONVERTER_INPUT_2_PRESENT_STATUS_FREQUENCY_OUT_OF_RANGE_MGE = "PowerConverter.Input[2].PresentStatus.FrequencyOutOfRange_MGE";

	/*
	 * 状态良好标志，0=有故障
	 */
	public static final String POWER_CONVERTER_INPUT_2_PRESENT_STATUS_GOOD_MGE = "PowerConverter.Input[2].PresentStatus.Good_MGE";

	/*
	 * 内部故障：设备需要维护
	 */
	public static final String POWER_CONVERTER_INPUT_2_PRESENT_STATUS_INTERNAL_FAILURE_MGE = "PowerConverter.Input[2].PresentStatus.InternalFailure_MGE";

	/*
	 * 过载：元素操作在或超出正常运行范围，超出标称能力
	 */
	public static final String POWER_CONVERTER_INPUT_2_PRESENT_STATUS_OVERLOAD_MGE = "PowerConverter.Input[2].PresentStatus.Overload_MGE";

	/*
	 * 超出温度
	 */
	public static final String POWER_CONVERTER_INPUT_2_PRESENT_STATUS_OVER_TEMPERATURE_MGE = "PowerConverter.Input[2].PresentStatus.OverTemperature_MGE";

	/*
	 * 相位超出范围：当前输入相位线上电源元件的电压相位超出正常相位范围
	 */
	public static final String POWER_CONVERTER_INPUT_2_PRESENT_STATUS_PHASE_OUT_OF_RANGE_MGE = "PowerConverter.Input[2].PresentStatus.PhaseOutOfRange_MGE";

	/*
	 * 热过载
	 */
	public static final String POWER_CONVERTER_INPUT_2_PRESENT_STATUS_THERMAL_OVERLOAD_MGE = "PowerConverter.Input[2].PresentStatus.ThermalOverload_MGE";

	/*
	 * 输入正在被设备使用
	 */
	public static final String POWER_CONVERTER_INPUT_2_PRESENT_STATUS_USED_MGE = "PowerConverter.Input[2].PresentStatus.Used_MGE";

	/*
	 * 电压超出正常范围
	 */
	public static final String POWER_CONVERTER_INPUT_2_PRESENT_STATUS_VOLTAGE_OUT_OF_RANGE_MGE = "PowerConverter.Input[2].PresentStatus.VoltageOutOfRange_MGE";

	/*
	 * 输入开关可用性：表示设备检测是否有可用于控制输入的物理开关或断路器
	 */
	public static final String POWER_CONVERTER_INPUT_2_SWITCHABLE_MGE = "PowerConverter.Input[2].Switchable_MGE";

	/*
	 * 输入切换关闭控制
	 */
	public static final String POWER_CONVERTER_INPUT_2_SWITCH_OFF_CONTROL_MGE = "PowerConverter.Input[2].SwitchOffControl_MGE";

	/*
	 * 输入切换开启控制
	 */
	public static final String POWER_CONVERTER_INPUT_2_SWITCH_ON_CONTROL_MGE = "PowerConverter.Input[2].SwitchOnControl_MGE";

	/*
	 * 输入线路的电压
	 */
	public static final String POWER_CONVERTER_INPUT_2_VOLTAGE_MGE = "PowerConverter.Input[2].Voltage_MGE";

	/*
	 * 待机控制
	 */
	public static final String POWER_CONVERTER_INPUT_2_CONTROL_STANDBY_CTL = "PowerConverter.Input[2].ControlStandby_CTL";

	/*
	 * 输入的流ID
	 */
	public static final String POWER_CONVERTER_INPUT_2_FLOW_ID_MGE = "PowerConverter.Input[2].FlowID_MGE";

	/*
	 * 待机控制
	 */
	public static final String POWER_CONVERTER_INPUT_3_CONTROL_STANDBY_MGE = "PowerConverter.Input[3].ControlStandby_MGE";

	/*
	 * 节能模式
	 */
	public static final String POWER_CONVERTER_INPUT_3_ENERGY_SAVING_MGE = "PowerConverter.Input[3].EnergySaving_MGE";

	/*
	 * 状态断路器故障
	 */
	public static final String POWER_CONVERTER_INPUT_3_PRESENT_STATUS_CIRCUIT_BREAKER_MGE = "PowerConverter.Input[3].PresentStatus.CircuitBreaker_MGE";

	/*
	 * 状态良好
	 */
	public static final String POWER_CONVERTER_INPUT_3_PRESENT_STATUS_GOOD_MGE = "PowerConverter.Input[3].PresentStatus.Good_MGE";

	/*
	 * 正在使用标志
	 */
	public static final String POWER_CONVERTER_INPUT_3_PRESENT_STATUS_USED_MGE = "PowerConverter.Input[3].PresentStatus.Used_MGE";

	/*
	 * 从后备启动
	 */
	public static final String POWER_CONVERTER_INPUT_3_START_ON_BATTERY_MGE = "PowerConverter.Input[3].StartOnBattery_MGE";

	/*
	 * 状态断路器故障
	 */
	public static final String POWER_CONVERTER_INPUT_4_PRESENT_STATUS_CIRCUIT_BREAKER_MGE = "PowerConverter.Input[4].PresentStatus.CircuitBreaker_MGE";

	/*
	 * 频率超出正常范围
	 */
	public static final String POWER_CONVERTER_INPUT_4_PRESENT_STATUS_FREQUENCY_OUT_OF_RANGE_MGE = "PowerConverter.Input[4].PresentStatus.FrequencyOutOfRange_MGE";

	/*
	 * 状态良好
	 */
	public static final String POWER_CONVERTER_INPUT_4_PRESENT_STATUS_GOOD_MGE = "PowerConverter.Input[4].PresentStatus.Good_MGE";

	/*
	 * 相位超出范围
	 */
	public static final String POWER_CONVERTER_INPUT_4_PRESENT_STATUS_PHASE_OUT_OF_RANGE_MGE = "PowerConverter.Input[4].PresentStatus.PhaseOutOfRange_MGE";

	/*
	 * 正在使用标志
	 */
	public static final String POWER_CONVERTER_INPUT_4_PRESENT_STATUS_USED_MGE = "PowerConverter.Input[4].PresentStatus.Used_MGE";

	/*
	 * 电压超出正常范围
	 */
	public static final String POWER_CONVERTER_INPUT_4_PRESENT_STATUS_VOLTAGE_OUT_OF_RANGE_MGE = "PowerConverter.Input[4].PresentStatus.VoltageOutOfRange_MGE";

	/*
	 * 开关类型
	 */
	public static final String POWER_CONVERTER_INPUT_4_SWITCH_TYPE_MGE = "PowerConverter.Input[4].SwitchType_MGE";

	/*
	 * 状态正在使用标志
	 */
	public static final String POWER_CONVERTER_INPUT_5_PRESENT_STATUS_USED_MGE = "PowerConverter.Input[5].PresentStatus.Used_MGE";

	/*
	 * 输入切换系统开关控制
	 */
	public static final String POWER_CONVERTER_INPUT_5_SWITCHABLE_MGE = "PowerConverter.Input[5].Switchable_MGE";

	/*
	 * 逆变器电流
	 */
	public static final String POWER_CONVERTER_INVERTER_CURRENT_MGE = "PowerConverter.Inverter.Current_MGE";

	/*
	 * 逆变器频率
	 */
	public static final String POWER_CONVERTER_INVERTER_FREQUENCY_MGE = "PowerConverter.Inverter.Frequency_MGE";

	/*
	 * 逆变器ID
	 */
	public static final String POWER_CONVERTER_INVERTER_INVERTER_ID_MGE = "PowerConverter.Inverter.InverterID_MGE";

	/*
	 * 逆变器相位L1的电流
	 */
	public static final String POWER_CONVERTER_INVERTER_PHASE_1_CURRENT_MGE = "PowerConverter.Inverter.Phase[1].Current_MGE";

	/*
	 * UPS输出相位L1的电压
	 */
	public static final String POWER_CONVERTER_INVERTER_PHASE_1_VOLTAGE_MGE = "PowerConverter.Inverter.Phase[1].Voltage_MGE";

	/*
	 * 系统输出线路L1至L2的电压
	 */
	public static final String POWER_CONVERTER_INVERTER_PHASE_12_VOLTAGE_MGE = "PowerConverter.Inverter.Phase[12].Voltage_MGE";

	/*
	 * 逆变器相位L2的电流
	 */
	public static final String POWER_CONVERTER_INVERTER_PHASE_2_CURRENT_MGE = "PowerConverter.Inverter.Phase[2].Current_MGE";

	/*
	 * UPS输出相位L2的电压
	 */
	public static final String POWER_CONVERTER_INVERTER_PHASE_2_VOLTAGE_MGE = "PowerConverter.Inverter.Phase[2].Voltage_MGE";

	/*
	 * 系统输出线L2至L3的电压
	 */
	public static final String POWER_CONVERTER_INVERTER_PHASE_23_VOLTAGE_MGE = "PowerConverter.Inverter.Phase[23].Voltage_MGE";

	/*
	 * 逆变器相位L3的电流
	 */
	public static final String POWER_CONVERTER_INVERTER_PHASE_3_CURRENT_MGE = "PowerConverter.Inverter.Phase[3].Current_MGE";

	/*
	 * UPS输出相位L3的电压
	 */
	public static final String POWER_CONVERTER_INVERTER_PHASE_3_VOLTAGE_MGE = "PowerConverter.Inverter.Phase[3].Voltage_MGE";

	/*
	 * 系统输出线L3至L1的电压
	 */
	public static final String POWER_CONVERTER_INVERTER_PHASE_31_VOLTAGE_MGE = "PowerConverter.Inverter.Phase[31].Voltage_MGE";

	/*
	 * 状态断路器故障
	 */
	public static final String POWER_CONVERTER_INVERTER_PRESENT_STATUS_CIRCUIT_BREAKER_MGE = "PowerConverter.Inverter.PresentStatus.CircuitBreaker_MGE";

	/*
	 * 电流限制
	 */
	public static final String POWER_CONVERTER_INVERTER_PRESENT_STATUS_CURRENT_LIMITATION_MGE = "PowerConverter.Inverter.PresentStatus.CurrentLimitation_MGE";

	/*
	 * 熔断故障
	 */
	public static final String POWER_CONVERTER_INVERTER_PRESENT_STATUS_FUSE_FAULT_MGE = "PowerConverter.Inverter.PresentStatus.FuseFault_MGE";

	/*
	 * 状态内部故障
	 */
	public static final String POWER_CONVERTER_INVERTER_PRESENT_STATUS_INTERNAL_FAILURE_MGE = "PowerConverter.Inverter.PresentStatus.InternalFailure_MGE";

	/*
	 * 过载
	 */
	public static final String POWER_CONVERTER_INVERTER_PRESENT_STATUS_OVERLOAD_MGE = "PowerConverter.Inverter.PresentStatus.Overload_MGE";

	/*
	 * 过热保护（OTP）
	 */
	public static final String POWER_CONVERTER_INVERTER_PRESENT_STATUS_OVER_TEMPERATURE_MGE = "PowerConverter.Inverter.PresentStatus.OverTemperature_MGE";

	/*
	 * 状态短路
	 */
	public static final String POWER_CONVERTER_INVERTER_PRESENT_STATUS_SHORT_CIRCUIT_MGE = "PowerConverter.Inverter.PresentStatus.ShortCircuit_MGE";

	/*
	 * 热过载保护
	 */
	public static final String POWER_CONVERTER_INVERTER_PRESENT_STATUS_THERMAL_OVERLOAD_MGE = "PowerConverter.Inverter.PresentStatus.ThermalOverload_MGE";

	/*
	 * 正在使用标志
	 */
	public static final String POWER_CONVERTER_INVERTER_PRESENT_STATUS_USED_MGE = "PowerConverter.Inverter.PresentStatus.Used_MGE";

	/*
	 * 电压过高
	 */
	public static final String POWER_CONVERTER_INVERTER_PRESENT_STATUS_VOLTAGE_TOO_HIGH_MGE = "PowerConverter.Inverter.PresentStatus.VoltageTooHigh_MGE";

	/*
	 * 电压太低
	 */
	public static final String POWER_CONVERTER_INVERTER_PRESENT_STATUS_VOLTAGE_TOO_LOW_MGE = "PowerConverter.Inverter.PresentStatus.VoltageTooLow_MGE";

	/*
	 * 逆变器关闭控制
	 */
	public static final String POWER_CONVERTER_INVERTER_SWITCH_OFF_CONTROL_MGE = "PowerConverter.Inverter.SwitchOffControl_MGE";

	/*
	 * 逆变器开启控制
	 */
	public static final String POWER_CONVERTER_INVERTER_SWITCH_ON_CONTROL_MGE = "PowerConverter.Inverter.SwitchOnControl_MGE";

	/*
	 * 同步源
	 */
	public static final String POWER_CONVERTER_INVERTER_SYNCHRO_SOURCE_MGE = "PowerConverter.Inverter.SynchroSource_MGE";

	/*
	 * 逆变器输出电压
	 */
	public static final String POWER_CONVERTER_INVERTER_VOLTAGE_MGE = "PowerConverter.Inverter.Voltage_MGE";

	/*
	 * 瞬时功率：系统HID中包含相应的属性“PercentLoad”，以提供额定功率部分的值
	 */
	public static final String OUTPUT_ACTIVE_POWER = "Output.ActivePower";

	/*
	 * 视在功率：系统HID中包含相应的属性“PercentLoad”，以提供额定视在功率部分的值
	 */
	public static final String OUTPUT_APPARENT_POWER = "Output.ApparentPower";

	/*
	 * 关机延迟：关闭输出前等待的秒数
	 */
	public static final String OUTPUT_DELAY_BEFORE_SHUTDOWN = "Output.DelayBeforeShutdown";

	/*
	 * 开机延迟
	 */
	public static final String OUTPUT_DELAY_BEFORE_STARTUP = "Output.DelayBeforeStartup";

	/*
	 * 重启延迟
	 */
	public static final String OUTPUT_DELAY_BEFORE_REBOOT = "Output.DelayBeforeReboot";

	/*
	 * 输出频率
	 */
	public static final String OUTPUT_FREQUENCY = "Output.Frequency";

	/*
	 * 高电压转移
	 */
	public static final String OUTPUT_HIGH_VOLTAGE_TRANSFER = "Output.HighVoltageTransfer";

	/*
	 * 低电压转移
	 */
	public static final String OUTPUT_LOW_VOLTAGE_TRANSFER = "Output.LowVoltageTransfer";

	/*
	 * 负载
	 */
	public static final String OUTPUT_PERCENT_LOAD = "Output.PercentLoad";

	/*
	 * 电压
	 */
	public static final String OUTPUT_VOLTAGE = "Output.Voltage";

	/*
	 * 状态良好标志
	 */
	public static final String OUTPUT_PRESENT_STATUS_GOOD = "Output.PresentStatus.Good";

	/*
	 * 内部故障
	 */
	public static final String OUTPUT_PRESENT_STATUS_INTERNAL_FAILURE = "Output.PresentStatus.InternalFailure";

	/*
	 * 过载
	 */
	public static final String OUTPUT_PRESENT_STATUS_OVERLOAD = "Output.PresentStatus.Overload";

	/*
	 * 正在使用状态标志
	 */
	public static final String OUTPUT_PRESENT_STATUS_USED = "Output.PresentStatus.Used";

	/*
	 * 瞬时功率：系统HID中包含相应的属性“PercentLoad”，以提供额定功率部分的值
	 */
	public static final String POWER_CONVERTER_OUTPUT_ACTIVE_POWER = "PowerConverter.Output.ActivePower";

	/*
	 * 视在功率：系统HID中包含相应的属性“PercentLoad”，以提供额定视在功率部分
	 */
	public static final String POWER_CONVERTER_OUTPUT_APPARENT_POWER = "PowerConverter.Output.ApparentPower";

	/*
	 * 输出电流
	 */
	public static final String POWER_CONVERTER_OUTPUT_CURRENT = "PowerConverter.Output.Current";

	/*
	 * 扩展频率模式
	 */
	public static final String POWER_CONVERTER_OUTPUT_EXTENDED_FREQUENCY_MODE_MGE = "PowerConverter.Output.ExtendedFrequencyMode_MGE";

	/*
	 * 扩展电压模式
	 */
	public static final String POWER_CONVERTER_OUTPUT_EXTENDED_VOLTAGE_MODE_MGE = "PowerConverter.Output.ExtendedVoltageMode_MGE";

	/*
	 * 如果此属性存在且设置为true，则Device在DelayBeforeReboot中指定的延迟之后，强制UPS重新启动。
	 */
	public static final String POWER_CONVERTER_OUTPUT_FORCED_REBOOT_MGE = "PowerConverter.Output.ForcedReboot_MGE";

	/*
	 * RMS电压频率
	 */
	public static final String POWER_CONVERTER_OUTPUT_FREQUENCY = "PowerConverter.Output.Frequency";

	/*
	 * 旁路运行期间的频率范围
	 */

	public static final String POWER_CONVERTER_OUTPUT_FREQUENCY_RANGE_BYPASS_TRANSFER_MGE = "PowerConverter.Output.FrequencyRangeBypassTransfer_MGE";

	/*
	 * 在ECO模式操作期间允许的频率范围
	 */
	public static final String POWER_CONVERTER_OUTPUT_FREQUENCY_RANGE_ECO_TRANSFER_MGE = "PowerConverter.Output.FrequencyRangeEcoTransfer_MGE";

	/*
	 * 允许的频率传输范围
	 */
	public static final String POWER_CONVERTER_OUTPUT_FREQUENCY_RANGE_TRANSFER_MGE = "PowerConverter.Output.FrequencyRangeTransfer_MGE";

	/*
	 * 高输出电压升压转移
	 */
	public static final String POWER_CONVERTER_OUTPUT_HIGH_VOLTAGE_BOOST_TRANSFER_MGE = "PowerConverter.Output.HighVoltageBoostTransfer_MGE";

	/*
	 * 降压模式高电压转移点
	 */
	public static final String POWER_CONVERTER_OUTPUT_HIGH_VOLTAGE_BUCK_TRANSFER_MGE = "PowerConverter.Output.HighVoltageBuckTransfer_MGE";

	/*
	 * 旁路高电压转移点
	 */
	public static final String POWER_CONVERTER_OUTPUT_HIGH_VOLTAGE_BYPASS_TRANSFER_MGE = "PowerConverter.Output.HighVoltageBypassTransfer_MGE";

	/*
	 * 交流输入电压自动从ECO模式传输到在线模式。
	 */
	public static final String POWER_CONVERTER_OUTPUT_HIGH_VOLTAGE_ECO_TRANSFER_MGE = "PowerConverter.Output.HighVoltageEcoTransfer_MGE";

	/*
	 * 高电压转移
	 */
	public static final String POWER_CONVERTER_OUTPUT_HIGH_VOLTAGE_TRANSFER = "PowerConverter.Output.HighVoltageTransfer";

	/*
	 * 低输出电压升压转移
	 */
	public static final String POWER_CONVERTER_OUTPUT_LOW_VOLTAGE_BOOST_TRANSFER_MGE = "PowerConverter.Output.LowVoltageBoostTransfer_MGE";

	/*
	 * 降压模式低电压转移点
	 */
	public static final String POWER_CONVERTER_OUTPUT_LOW_VOLTAGE_BUCK_TRANSFER_MGE = "PowerConverter.Output.LowVoltageBuckTransfer_MGE";

	/*
	 * 旁路低电压转移点
	 */
	public static final String POWER_CONVERTER_OUTPUT_LOW_VOLTAGE_BYPASS_TRANSFER_MGE = "PowerConverter.Output.LowVoltageBypassTransfer_MGE";

	/*
	 * 交流输入电压自动从ECO模式传输到在线模式
	 */
	public static final String POWER_CONVERTER_OUTPUT_LOW_VOLTAGE_ECO_TRANSFER_MGE = "PowerConverter.Output.LowVoltageEcoTransfer_MGE";

	/*
	 * 低电压转移
	 */
	public static final String POWER_CONVERTER_OUTPUT_LOW_VOLTAGE_TRANSFER = "PowerConverter.Output.LowVoltageTransfer";

	/*
	 * 高频经济转移控制：频率高于此值后切换到主电源
	 */
	public static final String POWER_CONVERTER_OUTPUT_HIGH_FREQUENCY_ECO_TRANSFER_CTL = "PowerConverter.Output.HighFrequencyEcoTransfer_CTL";

	/*
	 * 低频经济转移控制：频率低于此值后切换至主电源
	 */
	public static final String POWER_CONVERTER_OUTPUT_LOW_FREQUENCY_ECO_TRANSFER_CTL = "PowerConverter.Output.LowFrequencyEcoTransfer_CTL";

	/*
	 * 高频旁路转移控制：频率高于此值后切换在线
	 */
	public static final String POWER_CONVERTER_OUTPUT_HIGH_FREQUENCY_BYPASS_TRANSFER_CTL = "PowerConverter.Output.HighFrequencyBypassTransfer_CTL";

	/*
	 * 低频旁路传输控制：频率低于此值时切换为在线
	 */
	public static final String POWER_CONVERTER_OUTPUT_LOW_FREQUENCY_BYPASS_TRANSFER_CTL = "PowerConverter.Output.LowFrequencyBypassTransfer_CTL";

	/*
	 * UPS工作模式
	 */
	public static final String POWER_CONVERTER_OUTPUT_MODE_MGE = "PowerConverter.Output.Mode_MGE";

	/*
	 * 过电流阈值单位：A
	 */
	public static final String POWER_CONVERTER_OUTPUT_OVER_CURRENT_1_THRESHOLD_MGE = "PowerConverter.Output.OverCurrent[1].Threshold_MGE";

	/*
	 * 超过过电流阈值
	 */
	public static final String POWER_CONVERTER_OUTPUT_OVER_CURRENT_1_PRESENT_STATUS_OVER_THRESHOLD_MGE = "PowerConverter.Output.OverCurrent[1].PresentStatus.OverThreshold_MGE";

	/*
	 * 连续过载阈值 单位%
	 */
	public static final String POWER_CONVERTER_OUTPUT_OVERLOAD_1_THRESHOLD_MGE = "PowerConverter.Output.Overload[1].Threshold_MGE";

	/*
	 * 超过连续过载阈值
	 */
	public static final String POWER_CONVERTER_OUTPUT_OVERLOAD_1_PRESENT_STATUS_OVER_THRESHOLD_MGE = "PowerConverter.Output.Overload[1].PresentStatus.OverThreshold_MGE";

	/*
	 *  峰值过载阈值 单位%
	 */
	public static final String POWER_CONVERTER_OUTPUT_OVERLOAD_2_THRESHOLD_MGE = "PowerConverter.Output.Overload[2].Threshold_MGE";

	/*
	 * 超过峰值过载阈值
	 */
	public static final String POWER_CONVERTER_OUTPUT_OVERLOAD_2_PRESENT_STATUS_OVER_THRESHOLD_MGE = "PowerConverter.Output.Overload[2].PresentStatus.OverThreshold_MGE";

	/*
	 * 峰值因数
	 */
	public static final String POWER_CONVERTER_OUTPUT_PEAK_FACTOR = "PowerConverter.Output.PeakFactor";

	/*
	 * 输出相位1的瞬时功率
	 */
	public static final String POWER_CONVERTER_OUTPUT_PHASE_1_ACTIVE_POWER_MGE = "PowerConverter.Output.Phase[1].ActivePower_MGE";

	/*
	 * 输出相位L1的视在功率
	 */
	public static final String POWER_CONVERTER_OUTPUT_PHASE_1_APPARENT_POWER_MGE = "PowerConverter.Output.Phase[1].ApparentPower_MGE";

	/*
	 * 在某电路上流动的电流，以电流安培为单位
	 */
	public static final String POWER_CONVERTER_OUTPUT_PHASE_1_CURRENT_MGE = "PowerConverter.Output.Phase[1].Current_MGE";

	/*
	 * 输出相位L1的峰值因数
	 */
	public static final String POWER_CONVERTER_OUTPUT_PHASE_1_PEAK_FACTOR_MGE = "PowerConverter.Output.Phase[1].PeakFactor_MGE";

	/*
	 * 输出相位L1的负载
	 */
	public static final String POWER_CONVERTER_OUTPUT_PHASE_1_PERCENT_LOAD_MGE = "PowerConverter.Output.Phase[1].PercentLoad_MGE";

	/*
	 * 输出相位L1的RMS电压
	 */
	public static final String POWER_CONVERTER_OUTPUT_PHASE_1_VOLTAGE_MGE = "PowerConverter.Output.Phase[1].Voltage_MGE";

	/*
	 * 输出线路L1至L2的RMS电压
	 */
	public static final String POWER_CONVERTER_OUTPUT_PHASE_12_VOLTAGE_MGE = "PowerConverter.Output.Phase[12].Voltage_MGE";

	/*
	 * 输出相位L2的瞬时功率
	 */
	public static final String POWER_CONVERTER_OUTPUT_PHASE_2_ACTIVE_POWER_MGE = "PowerConverter.Output.Phase[2].ActivePower_MGE";

	/*
	 * 输出相位L2的视在功率
	 */
	public static final String POWER_CONVERTER_OUTPUT_PHASE_2_APPARENT_POWER_MGE = "PowerConverter.Output.Phase[2].ApparentPower_MGE";

	/*
	 * 输出相位L2的电流
	 */
	public static final String POWER_CONVERTER_OUTPUT_PHASE_2_CURRENT_MGE = "PowerConverter.Output.Phase[2].Current_MGE";

	/*
	 * 输出相位L2的峰值因数
	 */
	public static final String POWER_CONVERTER_OUTPUT_PHASE_2_PEAK_FACTOR_MGE = "PowerConverter.Output.Phase[2].PeakFactor_MGE";

	/*
	 * 输出相位L2的负载
	 */
	public static final String POWER_CONVERTER_OUTPUT_PHASE_2_PERCENT_LOAD_MGE = "PowerConverter.Output.Phase[2].PercentLoad_MGE";

	/*
	 * 输出相位L2的RMS电压
	 */
	public static final String POWER_CONVERTER_OUTPUT_PHASE_2_VOLTAGE_MGE = "PowerConverter.Output.Phase[2].Voltage_MGE";

	/*
	 * 输出线路L2至L3的RMS电压
	 */
	public static final String POWER_CONVERTER_OUTPUT_PHASE_23_VOLTAGE_MGE = "PowerConverter.Output.Phase[23].Voltage_MGE";

	/*
	 * 输出相位L3的瞬时功率
	 */
	public static final String POWER_CONVERTER_OUTPUT_PHASE_3_ACTIVE_POWER_MGE = "PowerConverter.Output.Phase[3].ActivePower_MGE";

	/*
	 * 输出相位L3的视在功率
	 */
	public static final String POWER_CONVERTER_OUTPUT_PHASE_3_APPARENT_POWER_MGE = "PowerConverter.Output.Phase[3].ApparentPower_MGE";

	/*
	 * 通过选定输出线L3流动的电流
	 */
	public static final String POWER_CONVERTER_OUTPUT_PHASE_3_CURRENT_MGE = "PowerConverter.Output.Phase[3].Current_MGE";

	/*
	 * 输出相位L3的峰值因数
	 */
	public static final String POWER_CONVERTER_OUTPUT_PHASE_3_PEAK_FACTOR_MGE = "PowerConverter.Output.Phase[3].PeakFactor_MGE";

	/*
	 * 输出线路L3的负载
	 */
	public static final String POWER_CONVERTER_OUTPUT_PHASE_3_PERCENT_LOAD_MGE = "PowerConverter.Output.Phase[3].PercentLoad_MGE";

	/*
	 * 所选输出线L3的RMS电压
	 */
	public static final String POWER_CONVERTER_OUTPUT_PHASE_3_VOLTAGE_MGE = "PowerConverter.Output.Phase[3].Voltage_MGE";

	/*
	 * 输出线L3至L1的RMS电压
	 */
	public static final String POWER_CONVERTER_OUTPUT_PHASE_31_VOLTAGE_MGE = "PowerConverter.Output.Phase[31].Voltage_MGE";

	/*
	 * 功率因数
	 */
	public static final String POWER_CONVERTER_OUTPUT_POWER_FACTOR_MGE = "PowerConverter.Output.PowerFactor_MGE";

	/*
	 * 状态断路器故障
	 */
	public static final String POWER_CONVERTER_OUTPUT_PRESENT_STATUS_CIRCUIT_BREAKER_MGE = "PowerConverter.Output.PresentStatus.CircuitBreaker_MGE";

	/*
	 * 状态良好标志
	 */
	public static final String POWER_CONVERTER_OUTPUT_PRESENT_STATUS_GOOD = "PowerConverter.Output.PresentStatus.Good";

	/*
	 * 状态内部故障
	 */
	public static final String POWER_CONVERTER_OUTPUT_PRESENT_STATUS_INTERNAL_FAILURE = "PowerConverter.Output.PresentStatus.InternalFailure";

	/*
	 * 状态过载
	 */
	public static final String POWER_CONVERTER_OUTPUT_PRESENT_STATUS_OVERLOAD = "PowerConverter.Output.PresentStatus.Overload";

	/*
	 * 短路
	 */
	public static final String POWER_CONVERTER_OUTPUT_PRESENT_STATUS_SHORT_CIRCUIT_MGE = "PowerConverter.Output.PresentStatus.ShortCircuit_MGE";

	/*
	 * 热过载
	 */
	public static final String POWER_CONVERTER_OUTPUT_PRESENT_STATUS_THERMAL_OVERLOAD_MGE = "PowerConverter.Output.PresentStatus.ThermalOverload_MGE";

	/*
	 * 正在使用标志
	 */
	public static final String POWER_CONVERTER_OUTPUT_PRESENT_STATUS_USED = "PowerConverter.Output.PresentStatus.Used";

	/*
	 * 剩余有功功率
	 */
	public static final String POWER_CONVERTER_OUTPUT_REMAINING_ACTIVE_POWER_MGE = "PowerConverter.Output.RemainingActivePower_MGE";

	/*
	 * 输出计划
	 */
	public static final String POWER_CONVERTER_OUTPUT_SCHEDULE_MGE = "PowerConverter.Output.Schedule_MGE";

	/*
	 * 灵敏模式：UPS电源输出优化
	 */
	public static final String POWER_CONVERTER_OUTPUT_SENSITIVITY_MODE_MGE = "PowerConverter.Output.SensitivityMode_MGE";

	/*
	 * 短路容限
	 */
	public static final String POWER_CONVERTER_OUTPUT_SHORT_CIRCUIT_TOLERANCE_MGE = "PowerConverter.Output.ShortCircuitTolerance_MGE";

	/*
	 * 线路的电压
	 */
	public static final String POWER_CONVERTER_OUTPUT_VOLTAGE = "PowerConverter.Output.Voltage";

	/*
	 * 整流器相位L1中RMS电压 ，+Vdc
	 */
	public static final String POWER_CONVERTER_RECTIFIER_PHASE_1_VOLTAGE = "PowerConverter.Rectifier.Phase[1].Voltage";

	/*
	 * -Vdc
	 */
	public static final String POWER_CONVERTER_RECTIFIER_PHASE_2_VOLTAGE = "PowerConverter.Rectifier.Phase[2].Voltage";

	/*
	 * 直流母线不平衡
	 */
	public static final String POWER_CONVERTER_RECTIFIER_PRESENT_STATUS_DCBUS_UNBALANCED_MGE = "PowerConverter.Rectifier.PresentStatus.DCBusUnbalanced_MGE";

	/*
	 * 熔断故障
	 */
	public static final String POWER_CONVERTER_RECTIFIER_PRESENT_STATUS_FUSE_FAULT_MGE = "PowerConverter.Rectifier.PresentStatus.FuseFault_MGE";

	/*
	 * 负DC总线电压高
	 */
	public static final String POWER_CONVERTER_RECTIFIER_PRESENT_STATUS_HIGH_NEG_DCBUS_VOLTAGE_MGE = "PowerConverter.Rectifier.PresentStatus.HighNegDCBusVoltage_MGE";

	/*
	 * 正DC总线电压高
	 */
	public static final String POWER_CONVERTER_RECTIFIER_PRESENT_STATUS_HIGH_POS_CBUS_VOLTAGE_MGE = "PowerConverter.Rectifier.PresentStatus.HighPosCBusVoltage_MGE";

	/*
	 * 内部故障：设备需要维护

	 */
	public static final String POWER_CONVERTER_RECTIFIER_PRESENT_STATUS_INTERNAL_FAILURE_MGE = "PowerConverter.Rectifier.PresentStatus.InternalFailure_MGE";

	/*
	 * 负DC总线电压低
	 */
	public static final String POWER_CONVERTER_RECTIFIER_PRESENT_STATUS_LOW_NEG_DCBUS_VOLTAGE_MGE = "PowerConverter.Rectifier.PresentStatus.LowNegDCBusVoltage_MGE";

	/*
	 * 正DC总线电压低
	 */
	public static final String POWER_CONVERTER_RECTIFIER_PRESENT_STATUS_LOW_POS_DCBUS_VOLTAGE_MGE = "PowerConverter.Rectifier.PresentStatus.LowPosDCBusVoltage_MGE";

	/*
	 * 过载：DeviceChain中电源元素运行在或在范围外，超过标称能力
	 */
	public static final String POWER_CONVERTER_RECTIFIER_PRESENT_STATUS_OVERLOAD_MGE = "PowerConverter.Rectifier.PresentStatus.Overload_MGE";

	/*
	 * 整流器ID
	 */
	public static final String POWER_CONVERTER_RECTIFIER_RECTIFIER_ID_MGE = "PowerConverter.Rectifier.RectifierID_MGE";

	/*
	 * 可用电源
	 */
	public static final String POWER_MODULE_AVAILABLE_POWER_SOURCE_MGE = "PowerModule.AvailablePowerSource_MGE";

	/*
	 * 电力的当前来源
	 */
	public static final String POWER_MODULE_CURRENT_POWER_SOURCE_MGE = "PowerModule.CurrentPowerSource_MGE";

	/*
	 * 电源模块的功率等级
	 */
	public static final String POWER_MODULE_POWER_RATE_MGE = "PowerModule.PowerRate_MGE";

	/*
	 * 电力来源
	 */
	public static final String POWER_MODULE_POWER_SOURCE_MGE = "PowerModule.PowerSource_MGE";

	/*
	 * 状态：模块之间的通信故障
	 */
	public static final String POWER_MODULE_PRESENT_STATUS_COMMUNICATION_LOST_MGE = "PowerModule.PresentStatus.CommunicationLost_MGE";

	/*
	 * 状态：过载保护功能丧失
	 */
	public static final String POWER_MODULE_PRESENT_STATUS_PROTECTION_LOST_MGE = "PowerModule.PresentStatus.ProtectionLost_MGE";

	/*
	 * 状态冗余丧失
	 */
	public static final String POWER_MODULE_PRESENT_STATUS_REDUNDANCY_LOST_MGE = "PowerModule.PresentStatus.RedundancyLost_MGE";

	/*
	 * 电源模块冗余级别
	 */
	public static final String POWER_MODULE_REDUNDANCY_LEVEL_MGE = "PowerModule.RedundancyLevel_MGE";

	/*
	 * 重启延迟
	 */
	public static final String POWER_SUMMARY_DELAY_BEFORE_REBOOT = "PowerSummary.DelayBeforeReboot";

	/*
	 * 剩余时间限制
	 */
	public static final String POWER_SUMMARY_REMAINING_TIME_LIMIT = "PowerSummary.RemainingTimeLimit";

	/*
	 * 发出警报前电池容量
	 */
	public static final String POWER_SUMMARY_WARNING_CAPACITY_LIMIT = "PowerSummary.WarningCapacityLimit";

	/*
	 * 可听见的警报：可听见的警报的报告控制
	 */
	public static final String POWER_SUMMARY_AUDIBLE_ALARM_CONTROL = "PowerSummary.AudibleAlarmControl";

	/*
	 * 容量粒度1
	 */
	public static final String POWER_SUMMARY_CAPACITY_GRANULARITY_1 = "PowerSummary.CapacityGranularity1";

	/*
	 * 报告电池容量采用以下两种模式之一：报告/停电以时间（分钟）或报告/停电占标称电池容量的百分比。
	 */
	public static final String POWER_SUMMARY_CAPACITY_MODE = "PowerSummary.CapacityMode";

	/*
	 * 标称电压
	 */
	public static final String POWER_SUMMARY_CONFIG_VOLTAGE = "PowerSummary.ConfigVoltage";

	/*
	 * 国家/地区设置
	 */
	public static final String POWER_SUMMARY_COUNTRY_MGE = "PowerSummary.Country_MGE";

	/*
	 * 将提供给负载的电流
	 */
	public static final String POWER_SUMMARY_CURRENT = "PowerSummary.Current";

	/*
	 * 关机延迟
	 */
	public static final String POWER_SUMMARY_DELAY_BEFORE_SHUTDOWN = "PowerSummary.DelayBeforeShutdown";

	/*
	 * 开机延迟
	 */
	public static final String POWER_SUMMARY_DELAY_BEFORE_STARTUP = "PowerSummary.DelayBeforeStartup";

	/*
	 * 设备的原始容量，在制造商规格中给出
	 */
	public static final String POWER_SUMMARY_DESIGN_CAPACITY = "PowerSummary.DesignCapacity";

	/*
	 * 满充容量
	 */
	public static final String SUMMARY_FULL_CHARGE_CAPACITY = "PowerSummary.FullChargeCapacity";

	/*
	 * 标识电池装置的化学组分。
	 */
	public static final String POWER_SUMMARY_I_DEVICE_CHEMISTERY = "PowerSummary.iDeviceChemistery";

	/*
	 * 制造者的标识包括索引字符串
	 */
	public static final String POWER_SUMMARY_I_MANUFACTURER = "PowerSummary.iManufacturer";

	/*
	 * 装置型（iModel）包括索引字符串
	 */
	public static final String POWER_SUMMARY_I_MODEL_MGE = "PowerSummary.iModel_MGE";

	/*
	 * 设备名称
	 */
	public static final String POWER_SUMMARY_I_NAME = "PowerSummary.iName";

	/*
	 * 供应的OEM信息的制造商部分
	 */
	public static final String POWER_SUMMARY_I_OEMINFORMATION = "PowerSummary.iOEMInformation";

	/*
	 * 设备型号包括索引字符串
	 */
	public static final String SUMMARY_I_PRODUCT = "PowerSummary.iProduct";

	/*
	 * 设备序列号
	 */
	public static final String POWER_SUMMARY_I_SERIAL_NUMBER = "PowerSummary.iSerialNumber";

	/*
	 * 设备版本信息
	 */
	public static final String POWER_SUMMARY_I_VERSION_MGE = "PowerSummary.iVersion_MGE";

	/*
	 * 技术等级
	 */
	public static final String POWER_SUMMARY_I_TECHNICAL_LEVEL_MGE = "PowerSummary.iTechnicalLevel_MGE";

	/*
	 * 部件号
	 */
	public static final String POWER_SUMMARY_I_PART_NUMBER_MGE = "PowerSummary.iPartNumber_MGE";

	/*
	 * 额定负载的百分比值
	 */
	public static final String POWER_SUMMARY_PERCENT_LOAD = "PowerSummary.PercentLoad";

	/*
	 * 状态：设备正在处于良好运行状态
	 */
	public static final String POWER_SUMMARY_PRESENT_STATUS_GOOD = "PowerSummary.PresentStatus.Good";

	/*
	 * 状态：设备已检测到内部故障，需要维护
	 */
	public static final String POWER_SUMMARY_PRESENT_STATUS_INTERNAL_FAILURE = "PowerSummary.PresentStatus.InternalFailure";

	/*
	 * 状态：电压超出正常范围
	 */
	public static final String POWER_SUMMARY_PRESENT_STATUS_VOLTAGE_OUT_OF_RANGE = "PowerSummary.PresentStatus.VoltageOutOfRange";

	/*
	 * 频率超出正常范围
	 */
	public static final String SUMMARY_PRESENT_STATUS_FREQUENCY_OUT_OF_RANGE = "PowerSummary.PresentStatus.FrequencyOutOfRange";

	/*
	 * 过载情况
	 */
	public static final String POWER_SUMMARY_PRESENT_STATUS_OVERLOAD = "PowerSummary.PresentStatus.Overload";

	/*
	 * 状态：过充
	 */
	public static final String POWER_SUMMARY_PRESENT_STATUS_OVER_CHARGED = "PowerSummary.PresentStatus.OverCharged";

	/*
	 * 内部部件过热
	 */
	public static final String POWER_SUMMARY_PRESENT_STATUS_OVER_TEMPERATURE = "PowerSummary.PresentStatus.OverTemperature";

	/*
	 * 要求设备关闭
	 */
	public static final String POWER_SUMMARY_PRESENT_STATUS_SHUTDOWN_REQUESTED = "PowerSummary.PresentStatus.ShutdownRequested";

	/*
	 * 设备即将关机
	 */
	public static final String POWER_SUMMARY_PRESENT_STATUS_SHUTDOWN_IMMINENT = "PowerSummary.PresentStatus.ShutdownImminent";

	/*
	 * 开关状态
	 */
	public static final String POWER_SUMMARY_PRESENT_STATUS_SWITCH_ON_OFF = "PowerSummary.PresentStatus.SwitchOnOff";

	/*
	 * 可切换标志
	 */
	public static final String POWER_SUMMARY_PRESENT_STATUS_SWITCHABLE = "PowerSummary.PresentStatus.Switchable";

	/*
	 * 正在使用标志
	 */
	public static final String POWER_SUMMARY_PRESENT_STATUS_USED = "PowerSummary.PresentStatus.Used";

	/*
	 * 升压
	 */
	public static final String POWER_SUMMARY_PRESENT_STATUS_BOOST = "PowerSummary.PresentStatus.Boost";

	/*
	 * 降压
	 */
	public static final String POWER_SUMMARY_PRESENT_STATUS_BUCK = "PowerSummary.PresentStatus.Buck";

	/*
	 * 装置已完成初始化
	 */
	public static final String POWER_SUMMARY_PRESENT_STATUS_INITIALIZED = "PowerSummary.PresentStatus.Initialized";

	/*
	 * 设备工作正常，是通过测试的
	 */
	public static final String POWER_SUMMARY_PRESENT_STATUS_TESTED = "PowerSummary.PresentStatus.Tested";

	/*
	 * 等待后备电源
	 */
	public static final String POWER_SUMMARY_PRESENT_STATUS_AWAITING_POWER = "PowerSummary.PresentStatus.AwaitingPower";

	/*
	 * PresentStatus/CommunicationLost
	 */
	public static final String POWER_SUMMARY_PRESENT_STATUS_COMMUNICATION_LOST = "PowerSummary.PresentStatus.CommunicationLost";

	/*
	 * 电池平衡充电结束,终止充电
	 */
	public static final String POWER_SUMMARY_PRESENT_STATUS_BATT_TERMINATE_CHARGE = "PowerSummary.PresentStatus.Batt.TerminateCharge";

	/*
	 *  电池放电结束,终止放电
	 */
	public static final String POWER_SUMMARY_PRESENT_STATUS_BATT_TERMINATE_DISCHARGE = "PowerSummary.PresentStatus.Batt.TerminateDischarge";

	/*
	 * 剩余容量低于上限
	 */
	public static final String POWER_SUMMARY_PRESENT_STATUS_BATT_BELOW_REMAINING_CAP_LIMIT = "PowerSummary.PresentStatus.Batt.BelowRemainingCapLimit";

	/*
	 * 剩余容量时间限制已到
	 */
	public static final String POWER_SUMMARY_PRESENT_STATUS_BATT_REMAINING_TIME_LMT_EXPIRED = "PowerSummary.PresentStatus.Batt.RemainingTimeLmtExpired";

	/*
	 * 正在充电
	 */
	public static final String POWER_SUMMARY_PRESENT_STATUS_BATT_CHARGING = "PowerSummary.PresentStatus.Batt.Charging";

	/*
	 * 正在放电
	 */
	public static final String POWER_SUMMARY_PRESENT_STATUS_BATT_DISCHARGING = "PowerSummary.PresentStatus.Batt.Discharging";

	/*
	 * 充电完成
	 */
	public static final String POWER_SUMMARY_PRESENT_STATUS_BATT_FULLY_CHARGED = "PowerSummary.PresentStatus.Batt.FullyCharged";

	/*
	 * 放电完成
	 */
	public static final String SUMMARY_PRESENT_STATUS_BATT_FULLY_DISCHARGED = "PowerSummary.PresentStatus.Batt.FullyDischarged";

	/*
	 * 处于电池条件限制状态
	 */
	public static final String POWER_SUMMARY_PRESENT_STATUS_BATT_CONDITIONING_FLAG = "PowerSummary.PresentStatus.Batt.ConditioningFlag";

	/*
	 * 性能下降,需要更换
	 */
	public static final String POWER_SUMMARY_PRESENT_STATUS_BATT_NEED_REPLACEMENT = "PowerSummary.PresentStatus.Batt.NeedReplacement";

	/*
	 * 交流输入存在
	 */
	public static final String POWER_SUMMARY_PRESENT_STATUS_BATT_ACPRESENT = "PowerSummary.PresentStatus.Batt.ACPresent";

	/*
	 * 电池存在
	 */
	public static final String POWER_SUMMARY_PRESENT_STATUS_BATT_BATTERY_PRESENT = "PowerSummary.PresentStatus.Batt.BatteryPresent";

	/*
	 * 电源故障
	 */
	public static final String POWER_SUMMARY_PRESENT_STATUS_BATT_POWER_FAIL = "PowerSummary.PresentStatus.Batt.PowerFail";

	/*
	 * 可听见报警器静音
	 */
	public static final String POWER_SUMMARY_PRESENT_STATUS_BATT_ALARM_INHIBITED = "PowerSummary.PresentStatus.Batt.AlarmInhibited";

	/*
	 * 热敏电阻低于正常范围
	 */
	public static final String POWER_SUMMARY_PRESENT_STATUS_BATT_THERMISTOR_UNDER_RANGE = "PowerSummary.PresentStatus.Batt.ThermistorUnderRange";

	/*
	 * 超出预定热敏电阻温度
	 */
	public static final String POWER_SUMMARY_PRESENT_STATUS_BATT_THERMISTOR_HOT = "PowerSummary.PresentStatus.Batt.ThermistorHot";

	/*
	 * 低于预定的热敏电阻温度
	 */
	public static final String POWER_SUMMARY_PRESENT_STATUS_BATT_THERMISTOR_COLD = "PowerSummary.PresentStatus.Batt.ThermistorCold";

	/*
	 * 热敏电阻超出正常范围
	 */
	public static final String POWER_SUMMARY_PRESENT_STATUS_BATT_THERMISTOR_OVER_RANGE = "PowerSummary.PresentStatus.Batt.ThermistorOverRange";

	/*
	 * 电压超出正常范围
	 */
	public static final String POWER_SUMMARY_PRESENT_STATUS_BATT_VOLTAGE_OUT_OF_RANGE = "PowerSummary.PresentStatus.Batt.VoltageOutOfRange";

	/*
	 * 电流超出正常范围
	 */
	public static final String POWER_SUMMARY_PRESENT_STATUS_BATT_CURRENT_OUT_OF_RANGE = "PowerSummary.PresentStatus.Batt.CurrentOutOfRange";

	/*
	 * 电流没稳定
	 */
	public static final String POWER_SUMMARY_PRESENT_STATUS_BATT_CURRENT_NOT_REGULATED = "PowerSummary.PresentStatus.Batt.CurrentNotRegulated";

	/*
	 * 电压没稳定下来
	 */
	public static final String POWER_SUMMARY_PRESENT_STATUS_BATT_VOLTAGE_NOT_REGULATED = "PowerSummary.PresentStatus.Batt.VoltageNotRegulated";

	/*
	 * 可充电电池
	 */
	public static final String POWER_SUMMARY_PRESENT_STATUS_BATT_RECHARGEABLE = "PowerSummary.PresentStatus.Batt.Rechargeable";

	/*
	 * 默认：UPS配置错误
	 */
	public static final String POWER_SUMMARY_PRESENT_STATUS_CONFIGURATION_FAILURE_MGE = "PowerSummary.PresentStatus.ConfigurationFailure_MGE";

	/*
	 * 默认：数据有效
	 */
	public static final String POWER_SUMMARY_PRESENT_STATUS_DATA_VALID_MGE = "PowerSummary.PresentStatus.DataValid_MGE";

	/*
	 * 默认：报告紧急停机
	 */
	public static final String POWER_SUMMARY_PRESENT_STATUS_EMERGENCY_STOP_MGE = "PowerSummary.PresentStatus.EmergencyStop_MGE";

	/*
	 * 默认：风扇故障
	 */
	public static final String POWER_SUMMARY_PRESENT_STATUS_FAN_FAILURE_MGE = "PowerSummary.PresentStatus.FanFailure_MGE";

	/*
	 * 电池可充电
	 */
	public static final String POWER_SUMMARY_RECHARGEABLE = "PowerSummary.Rechargeable";

	/*
	 * 电池容量剩余百分比
	 */
	public static final String POWER_SUMMARY_REMAINING_CAPACITY = "PowerSummary.RemainingCapacity";

	/*
	 * 电池系统达到剩余容量后将强制关闭
	 */
	public static final String POWER_SUMMARY_REMAINING_CAPACITY_LIMIT = "PowerSummary.RemainingCapacityLimit";

	/*
	 * 剩余容量停电上限设置
	 */
	public static final String POWER_SUMMARY_REMAINING_CAPACITY_LIMIT_SETTING_MGE = "PowerSummary.RemainingCapacityLimitSetting_MGE";

	/*
	 * 默认：重启等级
	 */
	public static final String POWER_SUMMARY_RESTART_LEVEL_MGE = "PowerSummary.RestartLevel_MGE";

	/*
	 * 电池剩余运行时间
	 */
	public static final String POWER_SUMMARY_RUN_TIME_TO_EMPTY = "PowerSummary.RunTimeToEmpty";

	/*
	 * 计划表
	 */
	public static final String POWER_SUMMARY_SCHEDULE_MGE = "PowerSummary.Schedule_MGE";

	/*
	 * 默认：定时关机
	 */
	public static final String POWER_SUMMARY_SHUTDOWN_TIMER_MGE = "PowerSummary.ShutdownTimer_MGE";

	/*
	 * 默认：定时开机
	 */
	public static final String POWER_SUMMARY_STARTUP_TIMER_MGE = "PowerSummary.StartupTimer_MGE";

	/*
	 * UPS温度：UPS内部温度
	 */
	public static final String POWER_SUMMARY_TEMPERATURE = "PowerSummary.Temperature";

	/*
	 * 时间
	 */
	public static final String SUMMARY_TIME_MGE = "PowerSummary.Time_MGE";

	/*
	 * 电压 ，标称电压，会乘以厂家给定的10、100、1000等这样的系数
	 */
	public static final String POWER_SUMMARY_VOLTAGE = "PowerSummary.Voltage";

	/*
	 * 工作模式
	 */
	public static final String POWER_SUMMARY_MODE_MGE = "PowerSummary.Mode_MGE";

	/*
	 * UPS协议版本
	 */
	public static final String POWER_SUMMARY_PROTOCOL_VERSION_MGE = "PowerSummary.ProtocolVersion_MGE";

	/*
	 * 状态良好标志
	 */
	public static final String PRESENT_STATUS_GOOD = "PresentStatus.Good";

	/**
	 * 内部故障
	 */
	public static final String PRESENT_STATUS_INTERNAL_FAILURE = "PresentStatus.InternalFailure";

	/**
	 * 性能下降,需要更换
	 */
	public static final String PRESENT_STATUS_NEED_REPLACEMENT = "PresentStatus.NeedReplacement";

	/**
	 * 电压超出正常范围
	 */
	public static final String PRESENT_STATUS_VOLTAGE_OUT_OF_RANGE = "PresentStatus.VoltageOutOfRange";

	/**
	 * 频率超出正常范围
	 */
	public static final String PRESENT_STATUS_FREQUENCY_OUT_OF_RANGE = "PresentStatus.FrequencyOutOfRange";

	/**
	 * 过载
	 */
	public static final String PRESENT_STATUS_OVERLOAD = "PresentStatus.Overload";

	/**
	 * 过压充电
	 */
	public static final String PRESENT_STATUS_OVER_CHARGED = "PresentStatus.OverCharged";

	/**
	 * 超出温度
	 */
	public static final String PRESENT_STATUS_OVER_TEMPERATURE = "PresentStatus.OverTemperature";

	/**
	 * 设备已被要求关闭
	 */
	public static final String PRESENT_STATUS_SHUTDOWN_REQUESTED = "PresentStatus.ShutdownRequested";

	/**
	 * 设备即将关机
	 */
	public static final String PRESENT_STATUS_SHUTDOWN_IMMINENT = "PresentStatus.ShutdownImminent";

	/**
	 * 设备开关状态标志位
	 */
	public static final String PRESENT_STATUS_SWITCH_ON_OFF = "PresentStatus.SwitchOnOff";

	/**
	 * 可切换标志位
	 */
	public static final String PRESENT_STATUS_SWITCHABLE = "PresentStatus.Switchable";

	/**
	 * 正在被设备使用的一个输出点
	 */
	public static final String PRESENT_STATUS_USED = "PresentStatus.Used";

	/**
	 * 升压
	 */
	public static final String PRESENT_STATUS_BOOST = "PresentStatus.Boost";

	/**
	 * 降压
	 */
	public static final String PRESENT_STATUS_BUCK = "PresentStatus.Buck";

	/**
	 * 已完成初始化
	 */
	public static final String PRESENT_STATUS_INITIALIZED = "PresentStatus.Initialized";

	/**
	 * 已完成测试
	 */
	public static final String PRESENT_STATUS_TESTED = "PresentStatus.Tested";

	/**
	 * 等待电源
	 */
	public static final String PRESENT_STATUS_AWAITING_POWER = "PresentStatus.AwaitingPower";

	/**
	 * 通信故障标志
	 */
	public static final String PRESENT_STATUS_COMMUNICATION_LOST = "PresentStatus.CommunicationLost";

	/** 统计 start */

	/*
	 * 输出能量统计
	 */
	public static final String STATISTIC_SYSTEM_OUTPUT_STATISTIC_1_ENERGY_MGE = "StatisticSystem.Output.Statistic[1].Energy_MGE";
	/*
	 * 用于报告数据统计（如电量）的采样间隔
	 */
	public static final String STATISTIC_SYSTEM_OUTPUT_STATISTIC_1_INTERVAL_MGE = "StatisticSystem.Output.Statistic[1].Interval_MGE";
	/*
	 * 剩余有功功率统计
	 */
	public static final String STATISTIC_SYSTEM_OUTPUT_STATISTIC_2_REMAINING_ACTIVE_POWER_MGE = "StatisticSystem.Output.Statistic[2].RemainingActivePower_MGE";
	/*
	 * 统计时间
	 */
	public static final String STATISTIC_SYSTEM_OUTPUT_STATISTIC_2_TIME_MGE = "StatisticSystem.Output.Statistic[2].Time_MGE";
	/*
	 * 有功功率统计
	 */
	public static final String STATISTIC_SYSTEM_OUTPUT_STATISTIC_3_ACTIVE_POWER_MGE = "StatisticSystem.Output.Statistic[3].ActivePower_MGE";
	/*
	 * 统计时间
	 */
	public static final String STATISTIC_SYSTEM_OUTPUT_STATISTIC_3_TIME_MGE = "StatisticSystem.Output.Statistic[3].Time_MGE";
	/*
	 * 输出能量统计
	 */
	public static final String STATISTIC_SYSTEM_OUTPUT_STATISTIC_4_ENERGY_MGE = "StatisticSystem.Output.Statistic[4].Energy_MGE";
	/*
	 * 统计时间
	 */
	public static final String STATISTIC_SYSTEM_OUTPUT_STATISTIC_4_TIME_MGE = "StatisticSystem.Output.Statistic[4].Time_MGE";

	/** 统计 end */

	/*
	 * 电池的容量 达到这个容量前不会启动负载
	 */
	public static final String APC_BATT_CAP_BEFORE_STARTUP = "APC.BattCapBeforeStartup";

	/*
	 *  单位：秒 命令在这段时间后执行关机命令
	 */
	public static final String APC_SHUTDOWN_AFTER_DELAY = "APC.ShutdownAfterDelay";

	/*
	 * 强制关机
	 */
	public static final String APC_FORCED_SHUTDOWN = "APC.ForcedShutdown";

	/*
	 * 单位：秒 UPS等待这个延迟时间然后会关闭后备输出
	 */
	public static final String APC_DELAY_BEFORE_SHUTDOWN = "APC.DelayBeforeShutdown";

	/*
	 * 单位：秒 UPS要等待这个延迟时间然后会打开后备输出
	 */
	public static final String APC_DELAY_BEFORE_STARTUP = "APC.DelayBeforeStartup";

	/*
	 * DSP升级
	 */
	public static final String RESERVED_RESERVED_DSP_UPGRADE_MGE = "Reserved.Reserved.DSP_Upgrade_MGE";

	/*
	 * 输入1中性线接线故障
	 */
	public static final String POWER_CONVERTER_INPUT_1_NEUTRAL_PRESENT_STATUS_WIRING_FAULT_MGE = "PowerConverter.Input[1].Neutral.PresentStatus.WiringFault_MGE";

	/*
	 * 输入1相线接线故障
	 */
	public static final String POWER_CONVERTER_INPUT_1_PHASE_PRESENT_STATUS_WIRING_FAULT_MGE = "PowerConverter.Input[1].Phase.PresentStatus.WiringFault_MGE";

	/*
	 * 输入2相线接线故障
	 */
	public static final String POWER_CONVERTER_INPUT_2_PHASE_PRESENT_STATUS_WIRING_FAULT_MGE = "PowerConverter.Input[2].Phase.PresentStatus.WiringFault_MGE";
	/*
	 * 输入2接线故障
	 */
	public static final String POWER_CONVERTER_INPUT_2_PRESENT_STATUS_WIRING_FAULT_MGE = "PowerConverter.Input[2].PresentStatus.WiringFault_MGE";

	/*
	 * 整流器短路
	 */
	public static final String POWER_CONVERTER_RECTIFIER_PRESENT_STATUS_SHORT_CIRCUIT_MGE = "PowerConverter.Rectifier.PresentStatus.ShortCircuit_MGE";

	/*
	 * 相序故障
	 */
	public static final String POWER_CONVERTER_INPUT_1_PHASE_PRESENT_STATUS_ROTATION_FAULT_MGE = "UPS.PowerConverter.Input[1].Phase.PresentStatus.RotationFault";

	/*
	 * 三相不平衡
	 */
	public static final String POWER_CONVERTER_INPUT_1_PHASE_PRESENT_STATUS_UNBALANCED_MGE = "UPS.PowerConverter.Input[1].Phase.PresentStatus.Unbalanced";

	/*
	 * 相序故障
	 */
	public static final String POWER_CONVERTER_INPUT_2_PHASE_PRESENT_STATUS_ROTATION_FAULT_MGE = "UPS.PowerConverter.Input[2].Phase.PresentStatus.RotationFault";

	/*
	 * 三相不平衡
	 */
	public static final String POWER_CONVERTER_INPUT_2_PHASE_PRESENT_STATUS_UNBALANCED_MGE = "UPS.PowerConverter.Input[2].Phase.PresentStatus.Unbalanced";

}
