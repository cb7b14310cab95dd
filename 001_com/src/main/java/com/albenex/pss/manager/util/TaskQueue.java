/*
 * Declares an empty public class with no fields or methods.
 */
package com.albenex.pss.manager.util;

public class TaskQueue
{

}
