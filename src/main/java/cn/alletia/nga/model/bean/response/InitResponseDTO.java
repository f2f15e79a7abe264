package cn.alletia.nga.model.bean.response;

/**
 * 初始化应答的 data：广告平台的 appId 与业务日志配置。
 */
public class InitResponseDTO {
    public String externalAppId;
    public LogConfigDTO logConfig;
}
