package com.mirabex.media.utils.packets;

/**
 * The stream was opened again after a break; no bytes.
 */
public class ReconnectedPacketType extends PacketType
{
}
