package com.zeus.pay.api.entity;

/**
 * A paid order as handed to the host game (passed through unchanged).
 */
public class PayOrderInfo {
}
