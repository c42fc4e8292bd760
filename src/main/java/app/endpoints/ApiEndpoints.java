/*
 * Builds the base URLs of the API, site, image, user, game and click servers from a saved
 * environment name and a base domain. The state lives in public fields of one shared instance, and
 * updateHosts recomputes every host from scheme, baseDomain, gameDomain, clickDomain and the
 * environment name read from AppSettings. setEnvironment and applyScheme change that input and
 * then call updateHosts. Because the host fields are set only by updateHosts, a setting changed
 * elsewhere leaves the getters returning old values until one of them runs.
 */
package app.endpoints;

import app.config.AppConstants;
import settings.AppSettings;

/**
 * API 终端配置管理类。
 * <p>
 * 负责管理不同环境和域名的 API 地址拼接。
 */
public class ApiEndpoints {

    /**
     * 环境枚举，名称保存在设置中并按名称比较
     */
    public enum Environment {
        a,
        c
    }

    // 单例实例
    public static ApiEndpoints instance = new ApiEndpoints();

    // 主机地址
    public String apiHost;    // API 接口地址
    public String siteHost;
    public String imageHost;  // 图片服务器
    public String userHost;   // 用户服务器
    public String clickHost;  // 点击服务器
    public String gameHost;   // 游戏接口服务器

    // 域名配置
    public String scheme = "https"; // 协议 (http/https)
    public String baseDomain = AppConstants.DOMAIN; // 基础域名
    public String gameDomain = "game-host.example"; // 游戏域名后缀
    public String clickDomain = "click-host.example"; // 点击域名后缀

    /**
     * The field initializers for scheme and the domains run before this body, so the first
     * updateHosts sees https and AppConstants.DOMAIN. The eager static instance means this runs
     * when the class loads, and it already reads AppSettings at that point.
     */
    public ApiEndpoints() {
        // 初始化默认配置
        updateHosts();
    }

    public static ApiEndpoints getInstance() {
        return instance;
    }

    /**
     * 判断当前环境是否为 {@code Environment.a}。
     */
    public boolean isPrimaryEnv() {
        String envName = AppSettings.getInstance().getEnvName();
        return Environment.a.name().equalsIgnoreCase(envName);
    }

    /**
     * 判断当前环境是否为 {@code Environment.c}。
     */
    public boolean isSecondaryEnv() {
        String envName = AppSettings.getInstance().getEnvName();
        return Environment.c.name().equalsIgnoreCase(envName);
    }

    /**
     * 重新构建各项服务地址。
     * 根据当前的 Environment 和 baseDomain 生成二级域名。
     */
    public final void updateHosts() {
        String envName = AppSettings.getInstance().getEnvName();

        String apiPrefix;
        String userPrefix;
        String gamePrefix;
        String clickPrefix;

        // Names match ignoring case, so a saved "A" selects the aa prefixes, while an empty or
        // unknown name falls through to the default branch.
        if (Environment.a.name().equalsIgnoreCase(envName)) {
            apiPrefix = "aaapi";
            userPrefix = "aau";
            gamePrefix = "aagame";
            clickPrefix = "aaclick";
        } else if (Environment.c.name().equalsIgnoreCase(envName)) {
            apiPrefix = "ccapi";
            userPrefix = "ccu";
            gamePrefix = "ccgame";
            clickPrefix = "ccclick";
        } else {
            // 默认子域名前缀
            userPrefix = "u";
            gamePrefix = "game";
            clickPrefix = "click";
            apiPrefix = "yxh26";
        }

        // 拼接完整 URL
        apiHost = scheme + "://" + apiPrefix + "." + baseDomain + "/";
        userHost = scheme + "://" + userPrefix + "." + baseDomain + "/";
        gameHost = scheme + "://" + gamePrefix + "." + gameDomain + "/";
        // The site and image hosts take no environment prefix, so they differ only by scheme and
        // base domain.
        siteHost = scheme + "://yxh26." + baseDomain + "/";
        imageHost = scheme + "://image." + baseDomain + "/";

        // 点击服务固定使用 HTTPS
        clickHost = "https://" + clickPrefix + "." + clickDomain + "/";
    }

    /**
     * 手动切换环境
     *
     * @param environment 目标环境
     */
    public void setEnvironment(Environment environment) {
        // A null environment is saved as an empty name, which matches neither constant, so
        // updateHosts uses the default prefixes.
        AppSettings.getInstance().setEnvName(environment == null ? "" : environment.name());
        updateHosts();
    }

    /**
     * 根据当前"是否默认域名"的标志应用对应的协议和域名配置。
     */
    public void applyScheme() {
        // If the saved domain is the built-in one, this uses https and the built-in domain;
        // otherwise it uses http and the saved domain.
        if (isDefaultDomain()) {
            scheme = "https";
            baseDomain = AppConstants.DOMAIN;
        } else {
            scheme = "http";
            baseDomain = AppSettings.getInstance().getBaseDomain();
        }
        updateHosts();
    }

    public boolean isDefaultDomain() {
        return AppSettings.getInstance().getBaseDomain().equalsIgnoreCase(AppConstants.DOMAIN);
    }

    public String getApiHost() {
        return apiHost;
    }

    public String getSiteHost() {
        return siteHost;
    }

    public String getImageHost() {
        return imageHost;
    }

    public String getClickHost() {
        return clickHost;
    }

    public String getUserHost() {
        return userHost;
    }

    public String getGameHost() {
        return gameHost != null ? gameHost : "";
    }
}
