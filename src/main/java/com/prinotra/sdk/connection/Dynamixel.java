package com.prinotra.sdk.connection;

/**
 * Dynamixel protocol 2.0 instruction packets:
 * FF FF FD 00, ID, LENGTH_L, LENGTH_H, INSTRUCTION, PARAMETER..., CRC_L, CRC_H,
 * where LENGTH counts the instruction, the parameters and the CRC.
 * In a status packet the error byte sits at PARAMETER and the data starts at PARAMETER + 1.
 */
public class Dynamixel {

    public enum PKT {
        HEADER0(0), HEADER1(1), HEADER2(2), RESERVED(3), ID(4), LENGTH_L(5), LENGTH_H(6), INSTRUCTION(7), PARAMETER(8);

        public final int idx;

        PKT(int idx) {
            this.idx = idx;
        }
    }

    private static final int INST_READ = 0x02;
    private static final int INST_WRITE = 0x03;

    public static byte[] writeBytePacket(int id, int address, int value) {
        return packet(id, INST_WRITE, address & 0xff, (address >> 8) & 0xff, value & 0xff);
    }

    public static byte[] writeWordPacket(int id, int address, int value) {
        return packet(id, INST_WRITE, address & 0xff, (address >> 8) & 0xff, value & 0xff, (value >> 8) & 0xff);
    }

    public static byte[] writeDWordPacket(int id, int address, int value) {
        return packet(id, INST_WRITE, address & 0xff, (address >> 8) & 0xff,
                value & 0xff, (value >> 8) & 0xff, (value >> 16) & 0xff, (value >> 24) & 0xff);
    }

    public static byte[] readPacket(int id, int address, int length) {
        return packet(id, INST_READ, address & 0xff, (address >> 8) & 0xff, length & 0xff, (length >> 8) & 0xff);
    }

    private static byte[] packet(int id, int instruction, int... params) {
        int length = params.length + 3;
        byte[] packet = new byte[PKT.PARAMETER.idx + params.length + 2];
        packet[PKT.HEADER0.idx] = (byte) 0xFF;
        packet[PKT.HEADER1.idx] = (byte) 0xFF;
        packet[PKT.HEADER2.idx] = (byte) 0xFD;
        packet[PKT.RESERVED.idx] = 0;
        packet[PKT.ID.idx] = (byte) id;
        packet[PKT.LENGTH_L.idx] = (byte) (length & 0xff);
        packet[PKT.LENGTH_H.idx] = (byte) ((length >> 8) & 0xff);
        packet[PKT.INSTRUCTION.idx] = (byte) instruction;
        for (int i = 0; i < params.length; i++)
            packet[PKT.PARAMETER.idx + i] = (byte) params[i];
        int crc = crc16(packet, packet.length - 2);
        packet[packet.length - 2] = (byte) (crc & 0xff);
        packet[packet.length - 1] = (byte) ((crc >> 8) & 0xff);
        return packet;
    }

    /**
     * CRC-16 of the first length bytes: polynomial 0x8005, initial value 0, no reflection.
     */
    public static int crc16(byte[] data, int length) {
        int crc = 0;
        for (int i = 0; i < length; i++) {
            crc ^= (data[i] & 0xff) << 8;
            for (int bit = 0; bit < 8; bit++)
                crc = ((crc & 0x8000) != 0) ? ((crc << 1) ^ 0x8005) : (crc << 1);
            crc &= 0xffff;
        }
        return crc;
    }

    public static int makeWord(byte low, byte high) {
        return (low & 0xff) | ((high & 0xff) << 8);
    }
}
