/*
 * Declares an empty type with no fields or methods.
 */
package com.altalin.altspacevr.vo;

public class UserInfoUpdatedVo {

}
