package cn.alletia.nga.model.bean.response;

/**
 * 初始化应答里的业务日志配置：logType 为 0 时不上传日志。
 */
public class LogConfigDTO {
    public int logType;
}
