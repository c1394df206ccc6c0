package com.melnelor.bdf.common.status;

/**
 * Stand-in for the framework's status names: 1 success, 2 failure, 3 partly failed.
 */
public class Status {

    public static String getName(Integer status) {
        if (status == null) {
            return null;
        }
        switch (status) {
            case 1:
                return "成功";
            case 2:
                return "失败";
            case 3:
                return "部分失败";
            default:
                return null;
        }
    }
}
