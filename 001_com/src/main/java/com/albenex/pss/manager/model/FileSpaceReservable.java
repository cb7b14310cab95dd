package com.albenex.pss.manager.model;

public interface FileSpaceReservable {
}
