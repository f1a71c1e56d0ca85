package com.velbetix.update;

/**
 * auto update status interface
 * 
 */
public interface AutoUpdFeedBackInterface
{
    /**
     * force update
     */
    void forceUpd();

    /**
     * result: update result code
     * 
     * oldVersion
     * 
     * newVersion
     */
    void finishUpd(int result, int oldVersion, int newVersion);

}
