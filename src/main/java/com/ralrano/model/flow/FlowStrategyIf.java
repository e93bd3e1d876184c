/*
 * Interface through which each package decides whether the startup flow shows a boot image.
 */
package com.ralrano.model.flow;

/** 启动流程的包策略 */
public interface FlowStrategyIf {
    boolean ifShowBootImage();
}
