package com.prinotra.sdk.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A byte link to the controller. BTConnection implements it over an RFCOMM socket or the BLE
 * UART service.
 */
public abstract class Connection {

    public abstract void close() throws Exception;

    public abstract void setUartService(UartService uartService);

    public abstract void write(byte[] buffer) throws IOException;

    public abstract int available() throws IOException;

    /**
     * Blocks until a byte arrives; -1 when the link has ended.
     */
    public abstract int read() throws IOException;

    public abstract boolean isWriteAble() throws IOException;

    public abstract String getDeviceName();

    public abstract boolean isTxBusy();

    public abstract InputStream getInputStream() throws IOException;

    public abstract OutputStream getOutputStream() throws IOException;
}
