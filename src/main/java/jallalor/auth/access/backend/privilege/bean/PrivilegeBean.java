package jallalor.auth.access.backend.privilege.bean;

/** A user group and its privilege bits: a row of the privilege table. */
public class PrivilegeBean {

    private int id;
    private String userGroup;
    private int privilegeValue;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUserGroup() {
        return userGroup;
    }

    public void setUserGroup(String userGroup) {
        this.userGroup = userGroup;
    }

    public int getPrivilegeValue() {
        return privilegeValue;
    }

    public void setPrivilegeValue(int privilegeValue) {
        this.privilegeValue = privilegeValue;
    }
}
