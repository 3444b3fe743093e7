package com.eldanex.base.service;

import java.util.Collection;
import java.util.List;

/**
 * Space types by the transfer-log bin they read: every space type gets both an in and an out log table.
 */
public final class SpaceService {

    private static final List<Byte> LOGGED_SPACE_TYPES = List.of(ISpace.SPACE_TYPE_CONVERSATION, ISpace.SPACE_TYPE_COMMENT);

    private SpaceService() {
    }

    public static Collection<Byte> getINBinSpaceTypes() {
        return LOGGED_SPACE_TYPES;
    }

    public static Collection<Byte> getOUTBinSpaceTypes() {
        return LOGGED_SPACE_TYPES;
    }
}
