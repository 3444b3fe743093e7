package com.eldanex.base.service;

/**
 * Column names of network transfer details.
 */
public interface INetwork {
    String COMPRESSION = "COMPRESSION";
}
