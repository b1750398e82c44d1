package com.ibm.rcp.provisioning;

/**
 * Stand-in for the RCP provisioning service factory: hands out the one ProvisioningService.
 */
public class ProvisioningServiceFactory {
    private static final ProvisioningService _service = new ProvisioningService();

    public static ProvisioningService getInstance() {
        return _service;
    }
}
