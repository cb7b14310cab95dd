/*
 * Holds the self, prev, next, first and last links of a listing as plain path strings;
 * ListUsersResponseDto, GroupDto and OfficerDto each carry one.
 */
package com.albenex.pss.manager.logic.evidencecom.dto;

public class LinksDto {

    public String self; /*"/users?page[offset]=0&page[size]=100"*/
    public String prev; /*"/users?page[offset]=0&page[size]=100"*/
    public String next; /*"/users?page[offset]=0&page[size]=100"*/
    public String first; /*"/users?page[offset]=0&page[size]=100"*/
    public String last; /*"/users?page[offset]=0&page[size]=100"*/
}
