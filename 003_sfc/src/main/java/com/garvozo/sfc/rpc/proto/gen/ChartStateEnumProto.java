/*
 * Maps the numeric chart states carried in protobuf messages to Java enum constants and back, and
 * exposes the protobuf descriptor that describes them. A static initializer builds the file
 * descriptor once from embedded serialized data. The enum's descriptor is the first enum type in
 * that file, and value descriptors are looked up by ordinal, so the constants must stay declared
 * in the descriptor's value order. Unknown wire numbers give null from the number lookups, while
 * UNRECOGNIZED stands for an unknown value and rejects both number and descriptor queries.
 */
package com.garvozo.sfc.rpc.proto.gen;

public final class ChartStateEnumProto {
  private ChartStateEnumProto() {}
  /**
   * The body is empty, so there are no extensions and a call leaves the registry unchanged.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistryLite registry) {
  }

  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistry registry) {
    // The cast selects the Lite overload, so callers with a full registry reach the same empty
    // body and this method does not call itself.
    registerAllExtensions(
        (com.google.protobuf.ExtensionRegistryLite) registry);
  }
  /**
   * Protobuf enum {@code sfc.protobuf.ChartStateEnumPb}
   */
  public enum ChartStateEnumPb
      implements com.google.protobuf.ProtocolMessageEnum {
    /**
     * <code>Aborted = 0;</code>
     */
    Aborted(0),
    /**
     * <code>Aborting = 1;</code>
     */
    Aborting(1),
    /**
     * <code>Canceled = 2;</code>
     */
    Canceled(2),
    /**
     * <code>Canceling = 3;</code>
     */
    Canceling(3),
    /**
     * <code>Initial = 4;</code>
     */
    Initial(4),
    /**
     * <code>InitPaused = 5;</code>
     */
    InitPaused(5),
    /**
     * <code>Paused = 6;</code>
     */
    Paused(6),
    /**
     * <code>Pausing = 7;</code>
     */
    Pausing(7),
    /**
     * <code>Resuming = 8;</code>
     */
    Resuming(8),
    /**
     * <code>Running = 9;</code>
     */
    Running(9),
    /**
     * <code>Starting = 10;</code>
     */
    Starting(10),
    /**
     * <code>Stopped = 11;</code>
     */
    Stopped(11),
    /**
     * <code>Stopping = 12;</code>
     */
    Stopping(12),
    /**
     * <code>Suspended = 13;</code>
     */
    Suspended(13),
    /**
     * <code>RedundantInactive = 14;</code>
     */
    RedundantInactive(14),
    /**
     * Not reached through forNumber; it is returned only by valueOf for a descriptor whose index
     * is -1, and its -1 is never exposed because getNumber throws for it.
     */
    UNRECOGNIZED(-1),
    ;

    /**
     * <code>Aborted = 0;</code>
     */
    public static final int Aborted_VALUE = 0;
    /**
     * <code>Aborting = 1;</code>
     */
    public static final int Aborting_VALUE = 1;
    /**
     * <code>Canceled = 2;</code>
     */
    public static final int Canceled_VALUE = 2;
    /**
     * <code>Canceling = 3;</code>
     */
    public static final int Canceling_VALUE = 3;
    /**
     * <code>Initial = 4;</code>
     */
    public static final int Initial_VALUE = 4;
    /**
     * <code>InitPaused = 5;</code>
     */
    public static final int InitPaused_VALUE = 5;
    /**
     * <code>Paused = 6;</code>
     */
    public static final int Paused_VALUE = 6;
    /**
     * <code>Pausing = 7;</code>
     */
    public static final int Pausing_VALUE = 7;
    /**
     * <code>Resuming = 8;</code>
     */
    public static final int Resuming_VALUE = 8;
    /**
     * <code>Running = 9;</code>
     */
    public static final int Running_VALUE = 9;
    /**
     * <code>Starting = 10;</code>
     */
    public static final int Starting_VALUE = 10;
    /**
     * <code>Stopped = 11;</code>
     */
    public static final int Stopped_VALUE = 11;
    /**
     * <code>Stopping = 12;</code>
     */
    public static final int Stopping_VALUE = 12;
    /**
     * <code>Suspended = 13;</code>
     */
    public static final int Suspended_VALUE = 13;
    /**
     * <code>RedundantInactive = 14;</code>
     */
    public static final int RedundantInactive_VALUE = 14;


    /**
     * Returns the number stored by the constructor, so Running gives 9; UNRECOGNIZED throws rather
     * than returning -1.
     */
    public final int getNumber() {
      if (this == UNRECOGNIZED) {
        throw new java.lang.IllegalArgumentException(
            "Can't get the number of an unknown enum value.");
      }
      return value;
    }

    /**
     * @param value The numeric wire value of the corresponding enum entry.
     * @return The enum associated with the given numeric wire value.
     * @deprecated Use {@link #forNumber(int)} instead.
     */
    @java.lang.Deprecated
    public static ChartStateEnumPb valueOf(int value) {
      return forNumber(value);
    }

    /**
     * @param value The numeric wire value of the corresponding enum entry.
     * @return The enum associated with the given numeric wire value.
     */
    public static ChartStateEnumPb forNumber(int value) {
      // Numbers 0 to 14 map one to one, so 9 gives Running, but 15 or -1 gives null rather than
      // UNRECOGNIZED, so callers must check for null.
      switch (value) {
        case 0: return Aborted;
        case 1: return Aborting;
        case 2: return Canceled;
        case 3: return Canceling;
        case 4: return Initial;
        case 5: return InitPaused;
        case 6: return Paused;
        case 7: return Pausing;
        case 8: return Resuming;
        case 9: return Running;
        case 10: return Starting;
        case 11: return Stopped;
        case 12: return Stopping;
        case 13: return Suspended;
        case 14: return RedundantInactive;
        default: return null;
      }
    }

    /**
     * This shared map is the hook the protobuf runtime uses to resolve wire numbers; it delegates
     * to forNumber and therefore also yields null for unknown numbers.
     */
    public static com.google.protobuf.Internal.EnumLiteMap<ChartStateEnumPb>
        internalGetValueMap() {
      return internalValueMap;
    }
    private static final com.google.protobuf.Internal.EnumLiteMap<
        ChartStateEnumPb> internalValueMap =
          new com.google.protobuf.Internal.EnumLiteMap<ChartStateEnumPb>() {
            public ChartStateEnumPb findValueByNumber(int number) {
              return ChartStateEnumPb.forNumber(number);
            }
          };

    public final com.google.protobuf.Descriptors.EnumValueDescriptor
        getValueDescriptor() {
      if (this == UNRECOGNIZED) {
        throw new java.lang.IllegalStateException(
            "Can't get the descriptor of an unrecognized enum value.");
      }
      // Indexes the descriptor's values by ordinal: Aborted has ordinal 0 and gets the first
      // entry. Reordering the constants would return the wrong descriptor.
      return getDescriptor().getValues().get(ordinal());
    }
    public final com.google.protobuf.Descriptors.EnumDescriptor
        getDescriptorForType() {
      return getDescriptor();
    }
    public static final com.google.protobuf.Descriptors.EnumDescriptor
        getDescriptor() {
      // Takes index 0 because this enum is the first enum type declared in the file descriptor.
      return com.garvozo.sfc.rpc.proto.gen.ChartStateEnumProto.getDescriptor().getEnumTypes().get(0);
    }

    /**
     * Caches one copy of values() so that valueOf does not allocate a new array on every call.
     */
    private static final ChartStateEnumPb[] VALUES = values();

    public static ChartStateEnumPb valueOf(
        com.google.protobuf.Descriptors.EnumValueDescriptor desc) {
      // Compares by identity, so only descriptors taken from this enum's own descriptor instance
      // pass.
      if (desc.getType() != getDescriptor()) {
        throw new java.lang.IllegalArgumentException(
          "EnumValueDescriptor is not for this type.");
      }
      // An index of -1 maps to UNRECOGNIZED. Any other index picks the constant at that position,
      // so index 13 gives Suspended.
      if (desc.getIndex() == -1) {
        return UNRECOGNIZED;
      }
      return VALUES[desc.getIndex()];
    }

    private final int value;

    private ChartStateEnumPb(int value) {
      this.value = value;
    }

    // @@protoc_insertion_point(enum_scope:sfc.protobuf.ChartStateEnumPb)
  }


  /**
   * Returns the file descriptor that the static initializer assigned when the class was loaded.
   */
  public static com.google.protobuf.Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  private static  com.google.protobuf.Descriptors.FileDescriptor
      descriptor;
  static {
    // Holds the serialized file description as concatenated string pieces, where the escape
    // sequences stand for raw bytes rather than text.
    java.lang.String[] descriptorData = {
      "\n\026chart_state_enum.proto\022\014sfc.protobuf*\352" +
      "\001\n\020ChartStateEnumPb\022\013\n\007Aborted\020\000\022\014\n\010Abort" +
      "ing\020\001\022\014\n\010Canceled\020\002\022\r\n\tCanceling\020\003\022\013\n\007In" +
      "itial\020\004\022\016\n\nInitPaused\020\005\022\n\n\006Paused\020\006\022\013\n\007P" +
      "ausing\020\007\022\014\n\010Resuming\020\010\022\013\n\007Running\020\t\022\014\n\010St" +
      "arting\020\n\022\013\n\007Stopped\020\013\022\014\n\010Stopping\020\014\022\r\n\tSu" +
      "spended\020\r\022\025\n\021RedundantInactive\020\016B@\n)com." +
      "garvozo.sfc.rpc.proto.genB\023Ch" +
      "artStateEnumProtob\006proto3"
    };
    // Passes an empty dependency array because this file imports no other descriptor. The result
    // is assigned once, so getDescriptor is non-null after class initialization.
    descriptor = com.google.protobuf.Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new com.google.protobuf.Descriptors.FileDescriptor[] {
        });
  }

  // @@protoc_insertion_point(outer_class_scope)
}
