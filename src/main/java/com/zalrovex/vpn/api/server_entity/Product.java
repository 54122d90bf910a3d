/*
 * Plain holder of four values with getters and setters: recurringamount and status as text, a
 * password string, and remainingDays as a boxed Integer. Because remainingDays is an Integer it is
 * null until set, and unboxing it into an int then throws NullPointerException.
 */
package com.zalrovex.vpn.api.server_entity;

public class Product {
    private String recurringamount;
    private String password;
    private Integer remainingDays;
    private String status;

    public String getRecurringamount() {
        return recurringamount;
    }

    public void setRecurringamount(String recurringamount) {
        this.recurringamount = recurringamount;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Integer getRemainingDays() {
        return remainingDays;
    }

    public void setRemainingDays(Integer remainingDays) {
        this.remainingDays = remainingDays;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
