package com.evletix.life.tpsl_sdk.permissiondispatcher;

/**
 * One permission request: the permissions plus the texts ShadowPermissionActivity shows when
 * the user refuses them.
 */
public class PermissionItem {
    String[] permissions;
    String rationalMessage = "应用需要以下权限才能正常使用，请允许";
    String rationalButton = "确定";
    boolean needGotoSetting = false;
    String settingText = "去设置";
    String deniedMessage = "以下权限被拒绝，请在设置中开启：";
    String deniedButton = "取消";

    public PermissionItem(String... permissions) {
        this.permissions = permissions;
    }

    public PermissionItem rationalMessage(String rationalMessage) {
        this.rationalMessage = rationalMessage;
        return this;
    }

    public PermissionItem rationalButton(String rationalButton) {
        this.rationalButton = rationalButton;
        return this;
    }

    /**
     * When the user refuses for good, offer to open the app's system settings page.
     */
    public PermissionItem needGotoSetting(boolean needGotoSetting) {
        this.needGotoSetting = needGotoSetting;
        return this;
    }

    public PermissionItem settingText(String settingText) {
        this.settingText = settingText;
        return this;
    }

    public PermissionItem deniedMessage(String deniedMessage) {
        this.deniedMessage = deniedMessage;
        return this;
    }

    public PermissionItem deniedButton(String deniedButton) {
        this.deniedButton = deniedButton;
        return this;
    }
}
