/*
 * Plain holder for one automatic-business row of a state rule. The row describes a microservice
 * call through its cloud code, app code, service name, method and JSON parameter string. There is
 * no logic beyond the field accessors.
 */
package kd.bd.mpdm.common.state.model;

/**
 * 状态规则的自动业务：状态变更后调用的微服务
 *
 */
public class StateRuleBtModel {

    private String btbill;

    /** 微服务名 */
    private String bttriggerevent;

    private String bttriggertype;

    /** 云编码 */
    private String btcloud;

    /** 应用编码 */
    private String btapp;

    /** 微服务方法 */
    private String btmethod;

    /** 调用参数，json 字符串 */
    private String btparameter;

    public void setBtbill(String btbill) {
        this.btbill = btbill;
    }

    public String getBttriggerevent() {
        return bttriggerevent;
    }

    public void setBttriggerevent(String bttriggerevent) {
        this.bttriggerevent = bttriggerevent;
    }

    public void setBttriggertype(String bttriggertype) {
        this.bttriggertype = bttriggertype;
    }

    public String getBtcloud() {
        return btcloud;
    }

    public void setBtcloud(String btcloud) {
        this.btcloud = btcloud;
    }

    public String getBtapp() {
        return btapp;
    }

    public void setBtapp(String btapp) {
        this.btapp = btapp;
    }

    public String getBtmethod() {
        return btmethod;
    }

    public void setBtmethod(String btmethod) {
        this.btmethod = btmethod;
    }

    public String getBtparameter() {
        return btparameter;
    }

    public void setBtparameter(String btparameter) {
        this.btparameter = btparameter;
    }
}
