/*
 * Stores one persisted chart record as a protocol buffer message with ten fields: an instance
 * UUID, a resource id, a repeated list of element UUIDs, a chart scope, two strings, a chart-state
 * enum number and three maps. It comes with a mutable Builder, a parser and the file descriptor
 * that reflection uses. Data comes in through Builder setters or through PARSER, which feeds bytes
 * into Builder.mergeFrom and returns buildPartial(). Data goes out through writeTo, and
 * getSerializedSize computes and caches the byte count. The message and the Builder each keep a
 * bitField0_ mask with a different bit layout, and buildPartial0 translates one into the other.
 */
package com.garvozo.sfc.protocolbuffers;

// source: sfc/protobuf/persisted_chart.proto

public final class PersistedChartProto {
  /**
   * Private, so the outer class is never instantiated and only serves as a namespace for the
   * message type, its read interface and the descriptor statics set up at the bottom.
   */
  private PersistedChartProto() {}
  /**
   * Adds nothing to the given registry. The overload that takes a full ExtensionRegistry casts and
   * lands here, so both entry points leave the registry unchanged.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistryLite registry) {
  }

  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistry registry) {
    // The cast picks the lite overload above. Without it, overload resolution would choose this
    // same method again and recurse until the stack overflows.
    registerAllExtensions(
        (com.google.protobuf.ExtensionRegistryLite) registry);
  }
  /**
   * Read view shared by the built message and its Builder, so code can accept either a finished
   * record or one still being filled in. For each singular message field, hasX reports presence
   * while getX returns the type's default instance when nothing is stored, never null. The two
   * strings, the enum and the repeated list have no hasX; an empty string, number 0 or an empty
   * list stands for absence.
   */
  public interface PersistedChartPBOrBuilder extends
      // @@protoc_insertion_point(interface_extends:sfc.protobuf.PersistedChartPB)
      com.google.protobuf.MessageOrBuilder {

    /**
     * <code>.metro.protobuf.UUID_PB instanceId = 1;</code>
     * @return Whether the instanceId field is set.
     */
    boolean hasInstanceId();
    /**
     * <code>.metro.protobuf.UUID_PB instanceId = 1;</code>
     * @return The instanceId.
     */
    com.garvozo.metro.protocolbuffers.GenericObjectProto.UUID_PB getInstanceId();
    /**
     * <code>.metro.protobuf.UUID_PB instanceId = 1;</code>
     */
    com.garvozo.metro.protocolbuffers.GenericObjectProto.UUID_PBOrBuilder getInstanceIdOrBuilder();

    /**
     * <code>.common.protobuf.ResourceIdPB resourceId = 2;</code>
     * @return Whether the resourceId field is set.
     */
    boolean hasResourceId();
    /**
     * <code>.common.protobuf.ResourceIdPB resourceId = 2;</code>
     * @return The resourceId.
     */
    com.garvozo.ignition.common.protocolbuffers.ResourceIdProto.ResourceIdPB getResourceId();
    /**
     * <code>.common.protobuf.ResourceIdPB resourceId = 2;</code>
     */
    com.garvozo.ignition.common.protocolbuffers.ResourceIdProto.ResourceIdPBOrBuilder getResourceIdOrBuilder();

    /**
     * <code>repeated .metro.protobuf.UUID_PB currentElementIds = 3;</code>
     */
    java.util.List<com.garvozo.metro.protocolbuffers.GenericObjectProto.UUID_PB> 
        getCurrentElementIdsList();
    /**
     * <code>repeated .metro.protobuf.UUID_PB currentElementIds = 3;</code>
     */
    com.garvozo.metro.protocolbuffers.GenericObjectProto.UUID_PB getCurrentElementIds(int index);
    /**
     * <code>repeated .metro.protobuf.UUID_PB currentElementIds = 3;</code>
     */
    int getCurrentElementIdsCount();
    /**
     * <code>repeated .metro.protobuf.UUID_PB currentElementIds = 3;</code>
     */
    java.util.List<? extends com.garvozo.metro.protocolbuffers.GenericObjectProto.UUID_PBOrBuilder> 
        getCurrentElementIdsOrBuilderList();
    /**
     * <code>repeated .metro.protobuf.UUID_PB currentElementIds = 3;</code>
     */
    com.garvozo.metro.protocolbuffers.GenericObjectProto.UUID_PBOrBuilder getCurrentElementIdsOrBuilder(
        int index);

    /**
     * <code>.sfc.protobuf.PyChartScopePB chartScope = 4;</code>
     * @return Whether the chartScope field is set.
     */
    boolean hasChartScope();
    /**
     * <code>.sfc.protobuf.PyChartScopePB chartScope = 4;</code>
     * @return The chartScope.
     */
    com.garvozo.sfc.rpc.proto.gen.PyChartScopeProto.PyChartScopePB getChartScope();
    /**
     * <code>.sfc.protobuf.PyChartScopePB chartScope = 4;</code>
     */
    com.garvozo.sfc.rpc.proto.gen.PyChartScopeProto.PyChartScopePBOrBuilder getChartScopeOrBuilder();

    /**
     * <code>.metro.protobuf.MapPB elementStatus = 5;</code>
     * @return Whether the elementStatus field is set.
     */
    boolean hasElementStatus();
    /**
     * <code>.metro.protobuf.MapPB elementStatus = 5;</code>
     * @return The elementStatus.
     */
    com.garvozo.metro.protocolbuffers.MapProto.MapPB getElementStatus();
    /**
     * <code>.metro.protobuf.MapPB elementStatus = 5;</code>
     */
    com.garvozo.metro.protocolbuffers.MapProto.MapPBOrBuilder getElementStatusOrBuilder();

    /**
     * <code>string chartPath = 6;</code>
     * @return The chartPath.
     */
    java.lang.String getChartPath();
    /**
     * <code>string chartPath = 6;</code>
     * @return The bytes for chartPath.
     */
    com.google.protobuf.ByteString
        getChartPathBytes();

    /**
     * <code>string startedBy = 7;</code>
     * @return The startedBy.
     */
    java.lang.String getStartedBy();
    /**
     * <code>string startedBy = 7;</code>
     * @return The bytes for startedBy.
     */
    com.google.protobuf.ByteString
        getStartedByBytes();

    /**
     * <code>.sfc.protobuf.ChartStateEnumPb chartState = 8;</code>
     * @return The enum numeric value on the wire for chartState.
     */
    int getChartStateValue();
    /**
     * <code>.sfc.protobuf.ChartStateEnumPb chartState = 8;</code>
     * @return The chartState.
     */
    com.garvozo.sfc.rpc.proto.gen.ChartStateEnumProto.ChartStateEnumPb getChartState();

    /**
     * <code>.metro.protobuf.MapPB enclosingChartMap = 9;</code>
     * @return Whether the enclosingChartMap field is set.
     */
    boolean hasEnclosingChartMap();
    /**
     * <code>.metro.protobuf.MapPB enclosingChartMap = 9;</code>
     * @return The enclosingChartMap.
     */
    com.garvozo.metro.protocolbuffers.MapProto.MapPB getEnclosingChartMap();
    /**
     * <code>.metro.protobuf.MapPB enclosingChartMap = 9;</code>
     */
    com.garvozo.metro.protocolbuffers.MapProto.MapPBOrBuilder getEnclosingChartMapOrBuilder();

    /**
     * <code>.metro.protobuf.MapPB virtualSteps = 10;</code>
     * @return Whether the virtualSteps field is set.
     */
    boolean hasVirtualSteps();
    /**
     * <code>.metro.protobuf.MapPB virtualSteps = 10;</code>
     * @return The virtualSteps.
     */
    com.garvozo.metro.protocolbuffers.MapProto.MapPB getVirtualSteps();
    /**
     * <code>.metro.protobuf.MapPB virtualSteps = 10;</code>
     */
    com.garvozo.metro.protocolbuffers.MapProto.MapPBOrBuilder getVirtualStepsOrBuilder();
  }
  /**
   * Protobuf type {@code sfc.protobuf.PersistedChartPB}
   */
  public static final class PersistedChartPB extends
      com.google.protobuf.GeneratedMessageV3 implements
      // @@protoc_insertion_point(message_implements:sfc.protobuf.PersistedChartPB)
      PersistedChartPBOrBuilder {
  /**
   * Fixed serial version, so Java serialization of this class does not depend on a value computed
   * from its members.
   */
  private static final long serialVersionUID = 0L;
    // Use PersistedChartPB.newBuilder() to construct.
    private PersistedChartPB(com.google.protobuf.GeneratedMessageV3.Builder<?> builder) {
      // Used only by Builder.buildPartial. The base constructor takes no field values;
      // buildPartialRepeatedFields and buildPartial0 copy them in right after this call.
      super(builder);
    }
    private PersistedChartPB() {
      // Starts every field at its proto3 default. DEFAULT_INSTANCE and newInstance are built
      // through this constructor, so the default instance reads as empty: no list elements, empty
      // strings and enum number 0.
      currentElementIds_ = java.util.Collections.emptyList();
      chartPath_ = "";
      startedBy_ = "";
      chartState_ = 0;
    }

    @java.lang.Override
    @SuppressWarnings({"unused"})
    protected java.lang.Object newInstance(
        UnusedPrivateParameter unused) {
      // Hands the base class a fresh empty message when it needs one reflectively. The parameter
      // is never read.
      return new PersistedChartPB();
    }

    public static final com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
      // Returns the message descriptor that the outer class's static block takes as the file's
      // first message type.
      return com.garvozo.sfc.protocolbuffers.PersistedChartProto.internal_static_sfc_protobuf_PersistedChartPB_descriptor;
    }

    @java.lang.Override
    protected com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
        internalGetFieldAccessorTable() {
      // ensureFieldAccessorsInitialized binds the table's camel-case names to the accessor methods
      // of this class and of Builder on first use. The reflective getField, setField and merge
      // paths in the base classes depend on that binding.
      return com.garvozo.sfc.protocolbuffers.PersistedChartProto.internal_static_sfc_protobuf_PersistedChartPB_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              com.garvozo.sfc.protocolbuffers.PersistedChartProto.PersistedChartPB.class, com.garvozo.sfc.protocolbuffers.PersistedChartProto.PersistedChartPB.Builder.class);
    }

    /**
     * Presence mask for the six singular message fields only: 0x1 instanceId, 0x2 resourceId, 0x4
     * chartScope, 0x8 elementStatus, 0x10 enclosingChartMap, 0x20 virtualSteps. The list, the
     * strings and the enum have no bit here; empty or zero stands for absent.
     */
    private int bitField0_;
    /**
     * The field number constants are mixed into hashCode. They also fix the wire tags read in
     * Builder.mergeFrom: tag = number << 3 | wire type, so field 1 with length-delimited type 2
     * gives tag 10.
     */
    public static final int INSTANCEID_FIELD_NUMBER = 1;
    /**
     * Stays null unless buildPartial0 copies a value in. The getters hide that null behind the
     * default instance, so presence must be tested with hasInstanceId, not with a null check.
     */
    private com.garvozo.metro.protocolbuffers.GenericObjectProto.UUID_PB instanceId_;
    /**
     * <code>.metro.protobuf.UUID_PB instanceId = 1;</code>
     * @return Whether the instanceId field is set.
     */
    @java.lang.Override
    public boolean hasInstanceId() {
      // Presence comes only from the mask. If a builder explicitly set the default UUID_PB, this
      // still returns true and writeTo still emits field 1.
      return ((bitField0_ & 0x00000001) != 0);
    }
    /**
     * <code>.metro.protobuf.UUID_PB instanceId = 1;</code>
     * @return The instanceId.
     */
    @java.lang.Override
    public com.garvozo.metro.protocolbuffers.GenericObjectProto.UUID_PB getInstanceId() {
      // Falls back to the shared default instance, so reads chained off the result never meet
      // null, even on a record that never had an instance id.
      return instanceId_ == null ? com.garvozo.metro.protocolbuffers.GenericObjectProto.UUID_PB.getDefaultInstance() : instanceId_;
    }
    /**
     * <code>.metro.protobuf.UUID_PB instanceId = 1;</code>
     */
    @java.lang.Override
    public com.garvozo.metro.protocolbuffers.GenericObjectProto.UUID_PBOrBuilder getInstanceIdOrBuilder() {
      return instanceId_ == null ? com.garvozo.metro.protocolbuffers.GenericObjectProto.UUID_PB.getDefaultInstance() : instanceId_;
    }

    public static final int RESOURCEID_FIELD_NUMBER = 2;
    private com.garvozo.ignition.common.protocolbuffers.ResourceIdProto.ResourceIdPB resourceId_;
    /**
     * <code>.common.protobuf.ResourceIdPB resourceId = 2;</code>
     * @return Whether the resourceId field is set.
     */
    @java.lang.Override
    public boolean hasResourceId() {
      // Bit 0x2 of the message mask. The Builder uses the same bit for this field, so
      // buildPartial0 copies it across unchanged.
      return ((bitField0_ & 0x00000002) != 0);
    }
    /**
     * <code>.common.protobuf.ResourceIdPB resourceId = 2;</code>
     * @return The resourceId.
     */
    @java.lang.Override
    public com.garvozo.ignition.common.protocolbuffers.ResourceIdProto.ResourceIdPB getResourceId() {
      // As with instanceId, an unset resource id reads as ResourceIdPB's default instance rather
      // than null.
      return resourceId_ == null ? com.garvozo.ignition.common.protocolbuffers.ResourceIdProto.ResourceIdPB.getDefaultInstance() : resourceId_;
    }
    /**
     * <code>.common.protobuf.ResourceIdPB resourceId = 2;</code>
     */
    @java.lang.Override
    public com.garvozo.ignition.common.protocolbuffers.ResourceIdProto.ResourceIdPBOrBuilder getResourceIdOrBuilder() {
      return resourceId_ == null ? com.garvozo.ignition.common.protocolbuffers.ResourceIdProto.ResourceIdPB.getDefaultInstance() : resourceId_;
    }

    public static final int CURRENTELEMENTIDS_FIELD_NUMBER = 3;
    /**
     * Never null in a built message, because buildPartialRepeatedFields always assigns it. It
     * holds either the builder's list wrapped as unmodifiable, a list the builder never wrote to,
     * or the field builder's built list.
     */
    @SuppressWarnings("serial")
    private java.util.List<com.garvozo.metro.protocolbuffers.GenericObjectProto.UUID_PB> currentElementIds_;
    /**
     * <code>repeated .metro.protobuf.UUID_PB currentElementIds = 3;</code>
     */
    @java.lang.Override
    public java.util.List<com.garvozo.metro.protocolbuffers.GenericObjectProto.UUID_PB> getCurrentElementIdsList() {
      // Returns the internal list itself without copying. Callers must treat it as read-only,
      // since the message is shared through equals, hashCode and serialization.
      return currentElementIds_;
    }
    /**
     * <code>repeated .metro.protobuf.UUID_PB currentElementIds = 3;</code>
     */
    @java.lang.Override
    public java.util.List<? extends com.garvozo.metro.protocolbuffers.GenericObjectProto.UUID_PBOrBuilder> 
        getCurrentElementIdsOrBuilderList() {
      // The same list object serves as the OrBuilder view, because each element is already a
      // finished UUID_PB.
      return currentElementIds_;
    }
    /**
     * <code>repeated .metro.protobuf.UUID_PB currentElementIds = 3;</code>
     */
    @java.lang.Override
    public int getCurrentElementIdsCount() {
      // Counts only the elements that are stored. An absent field and an empty field both give 0,
      // since repeated fields carry no presence bit.
      return currentElementIds_.size();
    }
    /**
     * <code>repeated .metro.protobuf.UUID_PB currentElementIds = 3;</code>
     */
    @java.lang.Override
    public com.garvozo.metro.protocolbuffers.GenericObjectProto.UUID_PB getCurrentElementIds(int index) {
      // Delegates to List.get, so an index outside 0..count-1 throws IndexOutOfBoundsException.
      // For example, index 2 on a two-element list throws.
      return currentElementIds_.get(index);
    }
    /**
     * <code>repeated .metro.protobuf.UUID_PB currentElementIds = 3;</code>
     */
    @java.lang.Override
    public com.garvozo.metro.protocolbuffers.GenericObjectProto.UUID_PBOrBuilder getCurrentElementIdsOrBuilder(
        int index) {
      return currentElementIds_.get(index);
    }

    public static final int CHARTSCOPE_FIELD_NUMBER = 4;
    private com.garvozo.sfc.rpc.proto.gen.PyChartScopeProto.PyChartScopePB chartScope_;
    /**
     * <code>.sfc.protobuf.PyChartScopePB chartScope = 4;</code>
     * @return Whether the chartScope field is set.
     */
    @java.lang.Override
    public boolean hasChartScope() {
      // Message bit 0x4 belongs to chartScope here, while the Builder keeps this field at bit 0x8
      // because its 0x4 tracks list ownership.
      return ((bitField0_ & 0x00000004) != 0);
    }
    /**
     * <code>.sfc.protobuf.PyChartScopePB chartScope = 4;</code>
     * @return The chartScope.
     */
    @java.lang.Override
    public com.garvozo.sfc.rpc.proto.gen.PyChartScopeProto.PyChartScopePB getChartScope() {
      // Unset scope reads as PyChartScopePB's default instance, so callers get an empty scope
      // object instead of null.
      return chartScope_ == null ? com.garvozo.sfc.rpc.proto.gen.PyChartScopeProto.PyChartScopePB.getDefaultInstance() : chartScope_;
    }
    /**
     * <code>.sfc.protobuf.PyChartScopePB chartScope = 4;</code>
     */
    @java.lang.Override
    public com.garvozo.sfc.rpc.proto.gen.PyChartScopeProto.PyChartScopePBOrBuilder getChartScopeOrBuilder() {
      return chartScope_ == null ? com.garvozo.sfc.rpc.proto.gen.PyChartScopeProto.PyChartScopePB.getDefaultInstance() : chartScope_;
    }

    public static final int ELEMENTSTATUS_FIELD_NUMBER = 5;
    private com.garvozo.metro.protocolbuffers.MapProto.MapPB elementStatus_;
    /**
     * <code>.metro.protobuf.MapPB elementStatus = 5;</code>
     * @return Whether the elementStatus field is set.
     */
    @java.lang.Override
    public boolean hasElementStatus() {
      // Message bit 0x8 maps to Builder bit 0x10; buildPartial0 does the renumbering.
      return ((bitField0_ & 0x00000008) != 0);
    }
    /**
     * <code>.metro.protobuf.MapPB elementStatus = 5;</code>
     * @return The elementStatus.
     */
    @java.lang.Override
    public com.garvozo.metro.protocolbuffers.MapProto.MapPB getElementStatus() {
      // Unset maps read as MapPB's default instance, so code iterating the element status map sees
      // an empty map rather than null.
      return elementStatus_ == null ? com.garvozo.metro.protocolbuffers.MapProto.MapPB.getDefaultInstance() : elementStatus_;
    }
    /**
     * <code>.metro.protobuf.MapPB elementStatus = 5;</code>
     */
    @java.lang.Override
    public com.garvozo.metro.protocolbuffers.MapProto.MapPBOrBuilder getElementStatusOrBuilder() {
      return elementStatus_ == null ? com.garvozo.metro.protocolbuffers.MapProto.MapPB.getDefaultInstance() : elementStatus_;
    }

    public static final int CHARTPATH_FIELD_NUMBER = 6;
    @SuppressWarnings("serial")
    private volatile java.lang.Object chartPath_ = "";
    /**
     * <code>string chartPath = 6;</code>
     * @return The chartPath.
     */
    @java.lang.Override
    public java.lang.String getChartPath() {
      // Reads the field once into a local, so the type check and the cast both see the same object
      // even if another thread swaps in the other form meanwhile.
      java.lang.Object ref = chartPath_;
      if (ref instanceof java.lang.String) {
        return (java.lang.String) ref;
      } else {
        com.google.protobuf.ByteString bs = 
            (com.google.protobuf.ByteString) ref;
        // Decodes the bytes once and stores the String back, so later calls take the fast first
        // branch. For example, bytes 0x61 0x2F 0x62 become "a/b" and are cached as that String.
        java.lang.String s = bs.toStringUtf8();
        chartPath_ = s;
        return s;
      }
    }
    /**
     * <code>string chartPath = 6;</code>
     * @return The bytes for chartPath.
     */
    @java.lang.Override
    public com.google.protobuf.ByteString
        getChartPathBytes() {
      java.lang.Object ref = chartPath_;
      if (ref instanceof java.lang.String) {
        // Encodes the String as UTF-8 and caches the ByteString in place of it, so repeated byte
        // reads skip the encoding. A later getChartPath call decodes it back into a String.
        com.google.protobuf.ByteString b = 
            com.google.protobuf.ByteString.copyFromUtf8(
                (java.lang.String) ref);
        chartPath_ = b;
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }

    public static final int STARTEDBY_FIELD_NUMBER = 7;
    @SuppressWarnings("serial")
    private volatile java.lang.Object startedBy_ = "";
    /**
     * <code>string startedBy = 7;</code>
     * @return The startedBy.
     */
    @java.lang.Override
    public java.lang.String getStartedBy() {
      // startedBy uses the same dual String and ByteString storage and lazy caching as chartPath,
      // under field number 7 instead of 6.
      java.lang.Object ref = startedBy_;
      if (ref instanceof java.lang.String) {
        return (java.lang.String) ref;
      } else {
        com.google.protobuf.ByteString bs = 
            (com.google.protobuf.ByteString) ref;
        java.lang.String s = bs.toStringUtf8();
        startedBy_ = s;
        return s;
      }
    }
    /**
     * <code>string startedBy = 7;</code>
     * @return The bytes for startedBy.
     */
    @java.lang.Override
    public com.google.protobuf.ByteString
        getStartedByBytes() {
      java.lang.Object ref = startedBy_;
      if (ref instanceof java.lang.String) {
        // Caches the UTF-8 bytes in place of the String. Both forms describe the same text, so
        // equals and hashCode, which go through getStartedBy, are unaffected by which one is
        // stored.
        com.google.protobuf.ByteString b = 
            com.google.protobuf.ByteString.copyFromUtf8(
                (java.lang.String) ref);
        startedBy_ = b;
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }

    public static final int CHARTSTATE_FIELD_NUMBER = 8;
    /**
     * Stored as the raw wire number rather than as the enum constant. A number that has no
     * constant in this build survives a parse and serialize round trip unchanged.
     */
    private int chartState_ = 0;
    /**
     * <code>.sfc.protobuf.ChartStateEnumPb chartState = 8;</code>
     * @return The enum numeric value on the wire for chartState.
     */
    @java.lang.Override public int getChartStateValue() {
      // Returns the stored number even when no enum constant carries it, which makes this the way
      // to read values from newer writers.
      return chartState_;
    }
    /**
     * <code>.sfc.protobuf.ChartStateEnumPb chartState = 8;</code>
     * @return The chartState.
     */
    @java.lang.Override public com.garvozo.sfc.rpc.proto.gen.ChartStateEnumProto.ChartStateEnumPb getChartState() {
      // forNumber returns null for a number without a constant, and that case is mapped to
      // UNRECOGNIZED. For example, a stored 99 with no matching constant reads as UNRECOGNIZED
      // here, while getChartStateValue still returns 99.
      com.garvozo.sfc.rpc.proto.gen.ChartStateEnumProto.ChartStateEnumPb result = com.garvozo.sfc.rpc.proto.gen.ChartStateEnumProto.ChartStateEnumPb.forNumber(chartState_);
      return result == null ? com.garvozo.sfc.rpc.proto.gen.ChartStateEnumProto.ChartStateEnumPb.UNRECOGNIZED : result;
    }

    public static final int ENCLOSINGCHARTMAP_FIELD_NUMBER = 9;
    private com.garvozo.metro.protocolbuffers.MapProto.MapPB enclosingChartMap_;
    /**
     * <code>.metro.protobuf.MapPB enclosingChartMap = 9;</code>
     * @return Whether the enclosingChartMap field is set.
     */
    @java.lang.Override
    public boolean hasEnclosingChartMap() {
      // Message bit 0x10 corresponds to Builder bit 0x100 for enclosingChartMap; buildPartial0
      // does the renumbering.
      return ((bitField0_ & 0x00000010) != 0);
    }
    /**
     * <code>.metro.protobuf.MapPB enclosingChartMap = 9;</code>
     * @return The enclosingChartMap.
     */
    @java.lang.Override
    public com.garvozo.metro.protocolbuffers.MapProto.MapPB getEnclosingChartMap() {
      return enclosingChartMap_ == null ? com.garvozo.metro.protocolbuffers.MapProto.MapPB.getDefaultInstance() : enclosingChartMap_;
    }
    /**
     * <code>.metro.protobuf.MapPB enclosingChartMap = 9;</code>
     */
    @java.lang.Override
    public com.garvozo.metro.protocolbuffers.MapProto.MapPBOrBuilder getEnclosingChartMapOrBuilder() {
      return enclosingChartMap_ == null ? com.garvozo.metro.protocolbuffers.MapProto.MapPB.getDefaultInstance() : enclosingChartMap_;
    }

    public static final int VIRTUALSTEPS_FIELD_NUMBER = 10;
    private com.garvozo.metro.protocolbuffers.MapProto.MapPB virtualSteps_;
    /**
     * <code>.metro.protobuf.MapPB virtualSteps = 10;</code>
     * @return Whether the virtualSteps field is set.
     */
    @java.lang.Override
    public boolean hasVirtualSteps() {
      // Message bit 0x20 corresponds to Builder bit 0x200 for virtualSteps, the highest bit in
      // either mask.
      return ((bitField0_ & 0x00000020) != 0);
    }
    /**
     * <code>.metro.protobuf.MapPB virtualSteps = 10;</code>
     * @return The virtualSteps.
     */
    @java.lang.Override
    public com.garvozo.metro.protocolbuffers.MapProto.MapPB getVirtualSteps() {
      return virtualSteps_ == null ? com.garvozo.metro.protocolbuffers.MapProto.MapPB.getDefaultInstance() : virtualSteps_;
    }
    /**
     * <code>.metro.protobuf.MapPB virtualSteps = 10;</code>
     */
    @java.lang.Override
    public com.garvozo.metro.protocolbuffers.MapProto.MapPBOrBuilder getVirtualStepsOrBuilder() {
      return virtualSteps_ == null ? com.garvozo.metro.protocolbuffers.MapProto.MapPB.getDefaultInstance() : virtualSteps_;
    }

    /**
     * Memo for isInitialized: -1 means not yet computed, 0 means false, 1 means true. The shown
     * code only ever stores 1.
     */
    private byte memoizedIsInitialized = -1;
    @java.lang.Override
    public final boolean isInitialized() {
      // No field of this message is required, so the first call records 1 and returns true. Every
      // later call returns from the cached value.
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized == 1) return true;
      if (isInitialized == 0) return false;

      memoizedIsInitialized = 1;
      return true;
    }

    @java.lang.Override
    public void writeTo(com.google.protobuf.CodedOutputStream output)
                        throws java.io.IOException {
      // Writes fields in ascending field-number order. Each singular message field is written only
      // when its presence bit is set, even if its value equals the default instance.
      if (((bitField0_ & 0x00000001) != 0)) {
        output.writeMessage(1, getInstanceId());
      }
      if (((bitField0_ & 0x00000002) != 0)) {
        output.writeMessage(2, getResourceId());
      }
      // Each element becomes its own field-3 record, written in list order. An empty list writes
      // nothing, so it cannot be told apart from an absent one after parsing.
      for (int i = 0; i < currentElementIds_.size(); i++) {
        output.writeMessage(3, currentElementIds_.get(i));
      }
      if (((bitField0_ & 0x00000004) != 0)) {
        output.writeMessage(4, getChartScope());
      }
      if (((bitField0_ & 0x00000008) != 0)) {
        output.writeMessage(5, getElementStatus());
      }
      // Empty strings are skipped, so an unset path and an explicitly empty path produce the same
      // bytes and both parse back as "". A cached ByteString is written as is, without being
      // re-encoded.
      if (!com.google.protobuf.GeneratedMessageV3.isStringEmpty(chartPath_)) {
        com.google.protobuf.GeneratedMessageV3.writeString(output, 6, chartPath_);
      }
      if (!com.google.protobuf.GeneratedMessageV3.isStringEmpty(startedBy_)) {
        com.google.protobuf.GeneratedMessageV3.writeString(output, 7, startedBy_);
      }
      // The enum is written only when its number differs from the Aborted constant's number.
      // getSerializedSize uses the same test, and the two must stay identical or the cached size
      // will not match the bytes written.
      if (chartState_ != com.garvozo.sfc.rpc.proto.gen.ChartStateEnumProto.ChartStateEnumPb.Aborted.getNumber()) {
        output.writeEnum(8, chartState_);
      }
      if (((bitField0_ & 0x00000010) != 0)) {
        output.writeMessage(9, getEnclosingChartMap());
      }
      if (((bitField0_ & 0x00000020) != 0)) {
        output.writeMessage(10, getVirtualSteps());
      }
      // Appends the fields that parsing did not recognise. Without this, a record read and
      // rewritten here would drop data written by a newer schema.
      getUnknownFields().writeTo(output);
    }

    @java.lang.Override
    public int getSerializedSize() {
      // memoizedSize starts at -1 in the base class. The message is not changed after build, so
      // the first computed total is reused.
      int size = memoizedSize;
      if (size != -1) return size;

      // Mirrors writeTo branch for branch. Each compute call counts the tag, any length prefix and
      // the payload. For example, a chartPath of "a/b" adds 1 tag byte, 1 length byte and 3 data
      // bytes, 5 in all.
      size = 0;
      if (((bitField0_ & 0x00000001) != 0)) {
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(1, getInstanceId());
      }
      if (((bitField0_ & 0x00000002) != 0)) {
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(2, getResourceId());
      }
      // Every list element adds its own tag and length prefix, so n ids cost n separate framings
      // rather than one packed block.
      for (int i = 0; i < currentElementIds_.size(); i++) {
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(3, currentElementIds_.get(i));
      }
      if (((bitField0_ & 0x00000004) != 0)) {
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(4, getChartScope());
      }
      if (((bitField0_ & 0x00000008) != 0)) {
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(5, getElementStatus());
      }
      if (!com.google.protobuf.GeneratedMessageV3.isStringEmpty(chartPath_)) {
        size += com.google.protobuf.GeneratedMessageV3.computeStringSize(6, chartPath_);
      }
      if (!com.google.protobuf.GeneratedMessageV3.isStringEmpty(startedBy_)) {
        size += com.google.protobuf.GeneratedMessageV3.computeStringSize(7, startedBy_);
      }
      // Uses the same Aborted comparison as writeTo. The varint size depends on the raw number, so
      // a large unrecognised value takes more bytes.
      if (chartState_ != com.garvozo.sfc.rpc.proto.gen.ChartStateEnumProto.ChartStateEnumPb.Aborted.getNumber()) {
        size += com.google.protobuf.CodedOutputStream
          .computeEnumSize(8, chartState_);
      }
      if (((bitField0_ & 0x00000010) != 0)) {
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(9, getEnclosingChartMap());
      }
      if (((bitField0_ & 0x00000020) != 0)) {
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(10, getVirtualSteps());
      }
      // Unknown fields kept from parsing count toward the size, because writeTo appends them too.
      size += getUnknownFields().getSerializedSize();
      // Caches the total, so later calls and framing by length-delimited writers skip
      // recomputation.
      memoizedSize = size;
      return size;
    }

    @java.lang.Override
    public boolean equals(final java.lang.Object obj) {
      // Identity short-cut first. An object of any other type is handed to super.equals instead of
      // being rejected outright.
      if (obj == this) {
       return true;
      }
      if (!(obj instanceof com.garvozo.sfc.protocolbuffers.PersistedChartProto.PersistedChartPB)) {
        return super.equals(obj);
      }
      com.garvozo.sfc.protocolbuffers.PersistedChartProto.PersistedChartPB other = (com.garvozo.sfc.protocolbuffers.PersistedChartProto.PersistedChartPB) obj;

      // For each singular message, presence must match before values are compared. An explicitly
      // set default value therefore differs from an unset field, matching what writeTo emits.
      if (hasInstanceId() != other.hasInstanceId()) return false;
      if (hasInstanceId()) {
        if (!getInstanceId()
            .equals(other.getInstanceId())) return false;
      }
      if (hasResourceId() != other.hasResourceId()) return false;
      if (hasResourceId()) {
        if (!getResourceId()
            .equals(other.getResourceId())) return false;
      }
      // The lists compare element by element in order, so the same ids in a different order make
      // the messages unequal.
      if (!getCurrentElementIdsList()
          .equals(other.getCurrentElementIdsList())) return false;
      if (hasChartScope() != other.hasChartScope()) return false;
      if (hasChartScope()) {
        if (!getChartScope()
            .equals(other.getChartScope())) return false;
      }
      if (hasElementStatus() != other.hasElementStatus()) return false;
      if (hasElementStatus()) {
        if (!getElementStatus()
            .equals(other.getElementStatus())) return false;
      }
      // The strings compare as decoded text through the getters, so one message holding a String
      // and another holding the same UTF-8 bytes are still equal.
      if (!getChartPath()
          .equals(other.getChartPath())) return false;
      if (!getStartedBy()
          .equals(other.getStartedBy())) return false;
      // The enum compares by raw number, so two different unrecognised numbers are unequal even
      // though both read as UNRECOGNIZED.
      if (chartState_ != other.chartState_) return false;
      if (hasEnclosingChartMap() != other.hasEnclosingChartMap()) return false;
      if (hasEnclosingChartMap()) {
        if (!getEnclosingChartMap()
            .equals(other.getEnclosingChartMap())) return false;
      }
      if (hasVirtualSteps() != other.hasVirtualSteps()) return false;
      if (hasVirtualSteps()) {
        if (!getVirtualSteps()
            .equals(other.getVirtualSteps())) return false;
      }
      // Unknown fields take part too, so two records that differ only in fields this schema does
      // not know are unequal.
      if (!getUnknownFields().equals(other.getUnknownFields())) return false;
      return true;
    }

    @java.lang.Override
    public int hashCode() {
      // A memo of 0 means the hash has not been computed. A hash that really comes out as 0 is
      // recomputed on every call but stays correct.
      if (memoizedHashCode != 0) {
        return memoizedHashCode;
      }
      // Seeds with 41 and the descriptor's hash. For example, 19 × 41 = 779, and the descriptor
      // hash is added to that before any field is mixed in.
      int hash = 41;
      hash = (19 * hash) + getDescriptor().hashCode();
      // Each present field mixes in 37 × hash + its field number, then 53 × hash + its value's
      // hash. The same value in two different fields therefore gives different totals.
      if (hasInstanceId()) {
        hash = (37 * hash) + INSTANCEID_FIELD_NUMBER;
        hash = (53 * hash) + getInstanceId().hashCode();
      }
      if (hasResourceId()) {
        hash = (37 * hash) + RESOURCEID_FIELD_NUMBER;
        hash = (53 * hash) + getResourceId().hashCode();
      }
      // The list contributes only when non-empty, which fits equals: empty lists compare equal and
      // add nothing here.
      if (getCurrentElementIdsCount() > 0) {
        hash = (37 * hash) + CURRENTELEMENTIDS_FIELD_NUMBER;
        hash = (53 * hash) + getCurrentElementIdsList().hashCode();
      }
      if (hasChartScope()) {
        hash = (37 * hash) + CHARTSCOPE_FIELD_NUMBER;
        hash = (53 * hash) + getChartScope().hashCode();
      }
      if (hasElementStatus()) {
        hash = (37 * hash) + ELEMENTSTATUS_FIELD_NUMBER;
        hash = (53 * hash) + getElementStatus().hashCode();
      }
      // The strings and the enum are always mixed in, since they have no presence bit. Equal
      // messages hold equal values here, so hashCode stays consistent with equals.
      hash = (37 * hash) + CHARTPATH_FIELD_NUMBER;
      hash = (53 * hash) + getChartPath().hashCode();
      hash = (37 * hash) + STARTEDBY_FIELD_NUMBER;
      hash = (53 * hash) + getStartedBy().hashCode();
      hash = (37 * hash) + CHARTSTATE_FIELD_NUMBER;
      hash = (53 * hash) + chartState_;
      if (hasEnclosingChartMap()) {
        hash = (37 * hash) + ENCLOSINGCHARTMAP_FIELD_NUMBER;
        hash = (53 * hash) + getEnclosingChartMap().hashCode();
      }
      if (hasVirtualSteps()) {
        hash = (37 * hash) + VIRTUALSTEPS_FIELD_NUMBER;
        hash = (53 * hash) + getVirtualSteps().hashCode();
      }
      // Unknown fields go in last with multiplier 29, matching their part in equals.
      hash = (29 * hash) + getUnknownFields().hashCode();
      // Cached for later calls. This is safe because a built message is not changed afterwards.
      memoizedHashCode = hash;
      return hash;
    }

    public static com.garvozo.sfc.protocolbuffers.PersistedChartProto.PersistedChartPB parseFrom(
        java.nio.ByteBuffer data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      // The byte-array, ByteString and ByteBuffer overloads go straight to PARSER. Malformed input
      // throws InvalidProtocolBufferException carrying whatever part of the message was read.
      return PARSER.parseFrom(data);
    }
    public static com.garvozo.sfc.protocolbuffers.PersistedChartProto.PersistedChartPB parseFrom(
        java.nio.ByteBuffer data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      // The registry is passed to nested merges for extension lookup. It must not be null, because
      // Builder.mergeFrom rejects a null registry.
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static com.garvozo.sfc.protocolbuffers.PersistedChartProto.PersistedChartPB parseFrom(
        com.google.protobuf.ByteString data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static com.garvozo.sfc.protocolbuffers.PersistedChartProto.PersistedChartPB parseFrom(
        com.google.protobuf.ByteString data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static com.garvozo.sfc.protocolbuffers.PersistedChartProto.PersistedChartPB parseFrom(byte[] data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static com.garvozo.sfc.protocolbuffers.PersistedChartProto.PersistedChartPB parseFrom(
        byte[] data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static com.garvozo.sfc.protocolbuffers.PersistedChartProto.PersistedChartPB parseFrom(java.io.InputStream input)
        throws java.io.IOException {
      // Stream overloads go through parseWithIOException, so an I/O failure of the stream itself
      // reaches the caller as IOException rather than as a protocol error.
      return com.google.protobuf.GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }
    public static com.garvozo.sfc.protocolbuffers.PersistedChartProto.PersistedChartPB parseFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageV3
          .parseWithIOException(PARSER, input, extensionRegistry);
    }

    public static com.garvozo.sfc.protocolbuffers.PersistedChartProto.PersistedChartPB parseDelimitedFrom(java.io.InputStream input)
        throws java.io.IOException {
      // Reads a varint length prefix and then exactly that many bytes, so several records can sit
      // back to back in one stream. At a clean end of stream it returns null rather than throwing.
      return com.google.protobuf.GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input);
    }

    public static com.garvozo.sfc.protocolbuffers.PersistedChartProto.PersistedChartPB parseDelimitedFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    public static com.garvozo.sfc.protocolbuffers.PersistedChartProto.PersistedChartPB parseFrom(
        com.google.protobuf.CodedInputStream input)
        throws java.io.IOException {
      // Parses straight from a CodedInputStream the caller owns, so the caller controls limits and
      // position.
      return com.google.protobuf.GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }
    public static com.garvozo.sfc.protocolbuffers.PersistedChartProto.PersistedChartPB parseFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageV3
          .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @java.lang.Override
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder() {
      // Starts from the default instance, whose toBuilder takes the branch that creates an empty
      // Builder with no merge.
      return DEFAULT_INSTANCE.toBuilder();
    }
    public static Builder newBuilder(com.garvozo.sfc.protocolbuffers.PersistedChartProto.PersistedChartPB prototype) {
      // Copies the prototype's values into a fresh builder through mergeFrom. Fields that are
      // unset, empty or zero in the prototype stay at their defaults.
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    @java.lang.Override
    public Builder toBuilder() {
      // The default instance has nothing to copy, so the merge is skipped. Any other message is
      // merged into a new Builder.
      return this == DEFAULT_INSTANCE
          ? new Builder() : new Builder().mergeFrom(this);
    }

    @java.lang.Override
    protected Builder newBuilderForType(
        com.google.protobuf.GeneratedMessageV3.BuilderParent parent) {
      // Used when this message is edited inside another message's builder. The parent link lets
      // edits here mark the enclosing builder as changed.
      Builder builder = new Builder(parent);
      return builder;
    }
    /**
     * Protobuf type {@code sfc.protobuf.PersistedChartPB}
     */
    public static final class Builder extends
        com.google.protobuf.GeneratedMessageV3.Builder<Builder> implements
        // @@protoc_insertion_point(builder_implements:sfc.protobuf.PersistedChartPB)
        com.garvozo.sfc.protocolbuffers.PersistedChartProto.PersistedChartPBOrBuilder {
      public static final com.google.protobuf.Descriptors.Descriptor
          getDescriptor() {
        // The Builder returns the same descriptor as the message, so reflective code treats both
        // alike.
        return com.garvozo.sfc.protocolbuffers.PersistedChartProto.internal_static_sfc_protobuf_PersistedChartPB_descriptor;
      }

      @java.lang.Override
      protected com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
          internalGetFieldAccessorTable() {
        return com.garvozo.sfc.protocolbuffers.PersistedChartProto.internal_static_sfc_protobuf_PersistedChartPB_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                com.garvozo.sfc.protocolbuffers.PersistedChartProto.PersistedChartPB.class, com.garvozo.sfc.protocolbuffers.PersistedChartProto.PersistedChartPB.Builder.class);
      }

      // Construct using com.garvozo.sfc.protocolbuffers.PersistedChartProto.PersistedChartPB.newBuilder()
      private Builder() {
        // Runs after construction, so the field builders are created only once the builder's own
        // state is in place.
        maybeForceBuilderInitialization();
      }

      private Builder(
          com.google.protobuf.GeneratedMessageV3.BuilderParent parent) {
        super(parent);
        maybeForceBuilderInitialization();
      }
      private void maybeForceBuilderInitialization() {
        // When the library's alwaysUseFieldBuilders switch is on, every nested-message field gets
        // its field builder up front. Otherwise each one is created only when first asked for,
        // which keeps simple set and build calls cheap.
        if (com.google.protobuf.GeneratedMessageV3.alwaysUseFieldBuilders) {
          getInstanceIdFieldBuilder();
          getResourceIdFieldBuilder();
          getCurrentElementIdsFieldBuilder();
          getChartScopeFieldBuilder();
          getElementStatusFieldBuilder();
          getEnclosingChartMapFieldBuilder();
          getVirtualStepsFieldBuilder();
        }
      }
      @java.lang.Override
      public Builder clear() {
        // Resets every field. Each nested field builder is disposed and dropped, so a builder the
        // caller still holds can no longer feed values into this one. The repeated field builder,
        // if present, is cleared but kept.
        super.clear();
        // Resets the Builder's own ten-bit mask. Its layout, which differs from the message's, is
        // listed in buildPartial0.
        bitField0_ = 0;
        instanceId_ = null;
        if (instanceIdBuilder_ != null) {
          instanceIdBuilder_.dispose();
          instanceIdBuilder_ = null;
        }
        resourceId_ = null;
        if (resourceIdBuilder_ != null) {
          resourceIdBuilder_.dispose();
          resourceIdBuilder_ = null;
        }
        // Without a field builder the list goes back to the shared empty list. With one, the field
        // builder is emptied and currentElementIds_ stays null, because the field builder remains
        // the holder.
        if (currentElementIdsBuilder_ == null) {
          currentElementIds_ = java.util.Collections.emptyList();
        } else {
          currentElementIds_ = null;
          currentElementIdsBuilder_.clear();
        }
        bitField0_ = (bitField0_ & ~0x00000004);
        chartScope_ = null;
        if (chartScopeBuilder_ != null) {
          chartScopeBuilder_.dispose();
          chartScopeBuilder_ = null;
        }
        elementStatus_ = null;
        if (elementStatusBuilder_ != null) {
          elementStatusBuilder_.dispose();
          elementStatusBuilder_ = null;
        }
        // The strings and the enum go straight back to "" and 0, since they have no nested builder
        // to dispose.
        chartPath_ = "";
        startedBy_ = "";
        chartState_ = 0;
        enclosingChartMap_ = null;
        if (enclosingChartMapBuilder_ != null) {
          enclosingChartMapBuilder_.dispose();
          enclosingChartMapBuilder_ = null;
        }
        virtualSteps_ = null;
        if (virtualStepsBuilder_ != null) {
          virtualStepsBuilder_.dispose();
          virtualStepsBuilder_ = null;
        }
        return this;
      }

      @java.lang.Override
      public com.google.protobuf.Descriptors.Descriptor
          getDescriptorForType() {
        return com.garvozo.sfc.protocolbuffers.PersistedChartProto.internal_static_sfc_protobuf_PersistedChartPB_descriptor;
      }

      @java.lang.Override
      public com.garvozo.sfc.protocolbuffers.PersistedChartProto.PersistedChartPB getDefaultInstanceForType() {
        return com.garvozo.sfc.protocolbuffers.PersistedChartProto.PersistedChartPB.getDefaultInstance();
      }

      @java.lang.Override
      public com.garvozo.sfc.protocolbuffers.PersistedChartProto.PersistedChartPB build() {
        // Since isInitialized always returns true for this type, build never throws here and
        // returns the same result buildPartial would.
        com.garvozo.sfc.protocolbuffers.PersistedChartProto.PersistedChartPB result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      @java.lang.Override
      public com.garvozo.sfc.protocolbuffers.PersistedChartProto.PersistedChartPB buildPartial() {
        // Creates the message and moves the values in. The list is copied first and always, while
        // buildPartial0 runs only when some builder bit is set. A builder that was never touched
        // therefore yields the constructor's defaults.
        com.garvozo.sfc.protocolbuffers.PersistedChartProto.PersistedChartPB result = new com.garvozo.sfc.protocolbuffers.PersistedChartProto.PersistedChartPB(this);
        buildPartialRepeatedFields(result);
        if (bitField0_ != 0) { buildPartial0(result); }
        onBuilt();
        return result;
      }

      private void buildPartialRepeatedFields(com.garvozo.sfc.protocolbuffers.PersistedChartProto.PersistedChartPB result) {
        if (currentElementIdsBuilder_ == null) {
          if (((bitField0_ & 0x00000004) != 0)) {
            // Freezes this builder's own ArrayList by wrapping it and clears bit 0x4. The next
            // builder edit then copies the list instead of changing the one the message now holds.
            // When the bit is already clear, the list was never owned and is handed over as is.
            currentElementIds_ = java.util.Collections.unmodifiableList(currentElementIds_);
            bitField0_ = (bitField0_ & ~0x00000004);
          }
          result.currentElementIds_ = currentElementIds_;
        } else {
          // With a field builder active, its build produces the list the message keeps.
          result.currentElementIds_ = currentElementIdsBuilder_.build();
        }
      }

      private void buildPartial0(com.garvozo.sfc.protocolbuffers.PersistedChartProto.PersistedChartPB result) {
        // Builder mask layout: 0x1 instanceId, 0x2 resourceId, 0x4 list owned, 0x8 chartScope,
        // 0x10 elementStatus, 0x20 chartPath, 0x40 startedBy, 0x80 chartState, 0x100
        // enclosingChartMap, 0x200 virtualSteps. Only the six message fields carry a bit into the
        // result, renumbered from 0x1 to 0x20.
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000001) != 0)) {
          // Takes the plain value when no field builder exists, or else asks the field builder for
          // a built snapshot. Either way the result holds a finished message that later builder
          // edits do not reach.
          result.instanceId_ = instanceIdBuilder_ == null
              ? instanceId_
              : instanceIdBuilder_.build();
          to_bitField0_ |= 0x00000001;
        }
        if (((from_bitField0_ & 0x00000002) != 0)) {
          result.resourceId_ = resourceIdBuilder_ == null
              ? resourceId_
              : resourceIdBuilder_.build();
          to_bitField0_ |= 0x00000002;
        }
        if (((from_bitField0_ & 0x00000008) != 0)) {
          result.chartScope_ = chartScopeBuilder_ == null
              ? chartScope_
              : chartScopeBuilder_.build();
          // Builder bit 0x8 becomes message bit 0x4. For example, a builder mask of 0x119
          // (instanceId, chartScope, elementStatus, enclosingChartMap) gives message bits 0x1,
          // 0x4, 0x8 and 0x10, which is 0x1D.
          to_bitField0_ |= 0x00000004;
        }
        if (((from_bitField0_ & 0x00000010) != 0)) {
          result.elementStatus_ = elementStatusBuilder_ == null
              ? elementStatus_
              : elementStatusBuilder_.build();
          to_bitField0_ |= 0x00000008;
        }
        // The strings and the enum are copied only when their builder bit is set. Otherwise the
        // result keeps its field initializers, "" and 0.
        if (((from_bitField0_ & 0x00000020) != 0)) {
          result.chartPath_ = chartPath_;
        }
        if (((from_bitField0_ & 0x00000040) != 0)) {
          result.startedBy_ = startedBy_;
        }
        if (((from_bitField0_ & 0x00000080) != 0)) {
          result.chartState_ = chartState_;
        }
        if (((from_bitField0_ & 0x00000100) != 0)) {
          result.enclosingChartMap_ = enclosingChartMapBuilder_ == null
              ? enclosingChartMap_
              : enclosingChartMapBuilder_.build();
          to_bitField0_ |= 0x00000010;
        }
        if (((from_bitField0_ & 0x00000200) != 0)) {
          result.virtualSteps_ = virtualStepsBuilder_ == null
              ? virtualSteps_
              : virtualStepsBuilder_.build();
          to_bitField0_ |= 0x00000020;
        }
        // ORed into the result's mask, which is still zero in a freshly constructed message.
        result.bitField0_ |= to_bitField0_;
      }

      @java.lang.Override
      public Builder clone() {
        // Delegates to the base clone, which copies the builder's state.
        return super.clone();
      }
      @java.lang.Override
      public Builder setField(
          com.google.protobuf.Descriptors.FieldDescriptor field,
          java.lang.Object value) {
        // The reflective overrides here and below only narrow the return type to Builder and
        // delegate to the base class, which reaches the fields through the accessor table.
        return super.setField(field, value);
      }
      @java.lang.Override
      public Builder clearField(
          com.google.protobuf.Descriptors.FieldDescriptor field) {
        return super.clearField(field);
      }
      @java.lang.Override
      public Builder clearOneof(
          com.google.protobuf.Descriptors.OneofDescriptor oneof) {
        return super.clearOneof(oneof);
      }
      @java.lang.Override
      public Builder setRepeatedField(
          com.google.protobuf.Descriptors.FieldDescriptor field,
          int index, java.lang.Object value) {
        return super.setRepeatedField(field, index, value);
      }
      @java.lang.Override
      public Builder addRepeatedField(
          com.google.protobuf.Descriptors.FieldDescriptor field,
          java.lang.Object value) {
        return super.addRepeatedField(field, value);
      }
      @java.lang.Override
      public Builder mergeFrom(com.google.protobuf.Message other) {
        // Takes the typed merge path for another PersistedChartPB. Any other message type goes
        // through the base class's reflective merge.
        if (other instanceof com.garvozo.sfc.protocolbuffers.PersistedChartProto.PersistedChartPB) {
          return mergeFrom((com.garvozo.sfc.protocolbuffers.PersistedChartProto.PersistedChartPB)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      public Builder mergeFrom(com.garvozo.sfc.protocolbuffers.PersistedChartProto.PersistedChartPB other) {
        // Merging the default instance would change nothing, so it returns at once without firing
        // onChanged.
        if (other == com.garvozo.sfc.protocolbuffers.PersistedChartProto.PersistedChartPB.getDefaultInstance()) return this;
        // Singular message fields present in other are merged recursively into this builder's
        // value rather than replacing it; see mergeInstanceId for when a plain replace happens
        // instead.
        if (other.hasInstanceId()) {
          mergeInstanceId(other.getInstanceId());
        }
        if (other.hasResourceId()) {
          mergeResourceId(other.getResourceId());
        }
        if (currentElementIdsBuilder_ == null) {
          if (!other.currentElementIds_.isEmpty()) {
            // An empty local list simply adopts other's list by reference, with bit 0x4 cleared so
            // the next local edit copies it. A non-empty list gets other's elements appended after
            // its own. For example, merging [c] into [a, b] gives [a, b, c].
            if (currentElementIds_.isEmpty()) {
              currentElementIds_ = other.currentElementIds_;
              bitField0_ = (bitField0_ & ~0x00000004);
            } else {
              ensureCurrentElementIdsIsMutable();
              currentElementIds_.addAll(other.currentElementIds_);
            }
            onChanged();
          }
        } else {
          if (!other.currentElementIds_.isEmpty()) {
            // An empty field builder is disposed and replaced by other's list. A new field builder
            // is created only when alwaysUseFieldBuilders demands one; otherwise the plain list
            // path takes over.
            if (currentElementIdsBuilder_.isEmpty()) {
              currentElementIdsBuilder_.dispose();
              currentElementIdsBuilder_ = null;
              currentElementIds_ = other.currentElementIds_;
              bitField0_ = (bitField0_ & ~0x00000004);
              currentElementIdsBuilder_ = 
                com.google.protobuf.GeneratedMessageV3.alwaysUseFieldBuilders ?
                   getCurrentElementIdsFieldBuilder() : null;
            } else {
              // A non-empty field builder keeps its elements and has other's appended in order.
              currentElementIdsBuilder_.addAllMessages(other.currentElementIds_);
            }
          }
        }
        if (other.hasChartScope()) {
          mergeChartScope(other.getChartScope());
        }
        if (other.hasElementStatus()) {
          mergeElementStatus(other.getElementStatus());
        }
        // A non-empty string replaces the current one, so merging never clears a string. The raw
        // String or ByteString object is copied without conversion.
        if (!other.getChartPath().isEmpty()) {
          chartPath_ = other.chartPath_;
          bitField0_ |= 0x00000020;
          onChanged();
        }
        if (!other.getStartedBy().isEmpty()) {
          startedBy_ = other.startedBy_;
          bitField0_ |= 0x00000040;
          onChanged();
        }
        // Number 0 counts as unset and leaves the current value alone. Any other number,
        // recognised or not, overwrites it and sets bit 0x80.
        if (other.chartState_ != 0) {
          setChartStateValue(other.getChartStateValue());
        }
        if (other.hasEnclosingChartMap()) {
          mergeEnclosingChartMap(other.getEnclosingChartMap());
        }
        if (other.hasVirtualSteps()) {
          mergeVirtualSteps(other.getVirtualSteps());
        }
        // Unknown fields from other are merged in, so data outside this schema carries over too.
        this.mergeUnknownFields(other.getUnknownFields());
        onChanged();
        return this;
      }

      @java.lang.Override
      public final boolean isInitialized() {
        // Every builder state can be built, since the type has no required fields.
        return true;
      }

      @java.lang.Override
      public Builder mergeFrom(
          com.google.protobuf.CodedInputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws java.io.IOException {
        // A null registry is rejected before any input is read.
        if (extensionRegistry == null) {
          throw new java.lang.NullPointerException();
        }
        try {
          boolean done = false;
          // Loops until readTag returns 0 at the end of input, or until an end-group tag closes an
          // enclosing group.
          while (!done) {
            int tag = input.readTag();
            switch (tag) {
              case 0:
                done = true;
                break;
              // Tag 10 is field 1 with wire type 2. The nested bytes are merged into the field
              // builder's child, so a field that appears twice on the wire is merged rather than
              // overwritten.
              case 10: {
                input.readMessage(
                    getInstanceIdFieldBuilder().getBuilder(),
                    extensionRegistry);
                bitField0_ |= 0x00000001;
                break;
              } // case 10
              // Tag 18 is field 2 with wire type 2, read the same way as field 1 and marked with
              // builder bit 0x2.
              case 18: {
                input.readMessage(
                    getResourceIdFieldBuilder().getBuilder(),
                    extensionRegistry);
                bitField0_ |= 0x00000002;
                break;
              } // case 18
              // Each tag 26 parses one complete UUID_PB and appends it, so the elements keep their
              // wire order and duplicates are kept.
              case 26: {
                com.garvozo.metro.protocolbuffers.GenericObjectProto.UUID_PB m =
                    input.readMessage(
                        com.garvozo.metro.protocolbuffers.GenericObjectProto.UUID_PB.parser(),
                        extensionRegistry);
                if (currentElementIdsBuilder_ == null) {
                  ensureCurrentElementIdsIsMutable();
                  currentElementIds_.add(m);
                } else {
                  currentElementIdsBuilder_.addMessage(m);
                }
                break;
              } // case 26
              // Tag 34 is field 4. It sets builder bit 0x8, this field's bit in the builder
              // layout, not message bit 0x4.
              case 34: {
                input.readMessage(
                    getChartScopeFieldBuilder().getBuilder(),
                    extensionRegistry);
                bitField0_ |= 0x00000008;
                break;
              } // case 34
              case 42: {
                input.readMessage(
                    getElementStatusFieldBuilder().getBuilder(),
                    extensionRegistry);
                bitField0_ |= 0x00000010;
                break;
              } // case 42
              case 50: {
                // readStringRequireUtf8 throws on malformed UTF-8, so a bad path fails the parse
                // instead of being stored. A later tag 50 replaces any earlier value.
                chartPath_ = input.readStringRequireUtf8();
                bitField0_ |= 0x00000020;
                break;
              } // case 50
              case 58: {
                startedBy_ = input.readStringRequireUtf8();
                bitField0_ |= 0x00000040;
                break;
              } // case 58
              case 64: {
                // Tag 64 is field 8 with varint wire type 0. The number is stored as is, even if
                // no enum constant has it.
                chartState_ = input.readEnum();
                bitField0_ |= 0x00000080;
                break;
              } // case 64
              // Tag 74 is field 9 and tag 82 is field 10. Both merge into their map builders and
              // set builder bits 0x100 and 0x200.
              case 74: {
                input.readMessage(
                    getEnclosingChartMapFieldBuilder().getBuilder(),
                    extensionRegistry);
                bitField0_ |= 0x00000100;
                break;
              } // case 74
              case 82: {
                input.readMessage(
                    getVirtualStepsFieldBuilder().getBuilder(),
                    extensionRegistry);
                bitField0_ |= 0x00000200;
                break;
              } // case 82
              default: {
                // Unknown tags are kept in the unknown-field set so they are written out again
                // later. parseUnknownField returns false only for an end-group tag, which ends
                // this message.
                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                  done = true; // was an endgroup tag
                }
                break;
              } // default:
            } // switch (tag)
          } // while (!done)
        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
          // Unwraps an I/O failure that the library had wrapped, so the stream's own IOException
          // reaches the caller.
          throw e.unwrapIOException();
        } finally {
          // Runs even when parsing fails, so a parent builder still learns about the values
          // already merged in.
          onChanged();
        } // finally
        return this;
      }
      /**
       * Builder presence and ownership mask, ten bits wide. Its layout is listed in buildPartial0.
       */
      private int bitField0_;

      /**
       * Holds the value only while instanceIdBuilder_ is null. Once the field builder exists, it
       * owns the value and this field stays null.
       */
      private com.garvozo.metro.protocolbuffers.GenericObjectProto.UUID_PB instanceId_;
      private com.google.protobuf.SingleFieldBuilderV3<
          com.garvozo.metro.protocolbuffers.GenericObjectProto.UUID_PB, com.garvozo.metro.protocolbuffers.GenericObjectProto.UUID_PB.Builder, com.garvozo.metro.protocolbuffers.GenericObjectProto.UUID_PBOrBuilder> instanceIdBuilder_;
      /**
       * <code>.metro.protobuf.UUID_PB instanceId = 1;</code>
       * @return Whether the instanceId field is set.
       */
      public boolean hasInstanceId() {
        return ((bitField0_ & 0x00000001) != 0);
      }
      /**
       * <code>.metro.protobuf.UUID_PB instanceId = 1;</code>
       * @return The instanceId.
       */
      public com.garvozo.metro.protocolbuffers.GenericObjectProto.UUID_PB getInstanceId() {
        if (instanceIdBuilder_ == null) {
          return instanceId_ == null ? com.garvozo.metro.protocolbuffers.GenericObjectProto.UUID_PB.getDefaultInstance() : instanceId_;
        } else {
          // With a field builder active, getMessage builds from the child builder, so the result
          // reflects edits made through getInstanceIdBuilder.
          return instanceIdBuilder_.getMessage();
        }
      }
      /**
       * <code>.metro.protobuf.UUID_PB instanceId = 1;</code>
       */
      public Builder setInstanceId(com.garvozo.metro.protocolbuffers.GenericObjectProto.UUID_PB value) {
        if (instanceIdBuilder_ == null) {
          // Null is rejected on the plain path. With a field builder active, the value is passed
          // to setMessage instead.
          if (value == null) {
            throw new NullPointerException();
          }
          instanceId_ = value;
        } else {
          instanceIdBuilder_.setMessage(value);
        }
        bitField0_ |= 0x00000001;
        onChanged();
        return this;
      }
      /**
       * <code>.metro.protobuf.UUID_PB instanceId = 1;</code>
       */
      public Builder setInstanceId(
          com.garvozo.metro.protocolbuffers.GenericObjectProto.UUID_PB.Builder builderForValue) {
        if (instanceIdBuilder_ == null) {
          // Stores a built snapshot, so later edits to builderForValue do not reach this field.
          instanceId_ = builderForValue.build();
        } else {
          instanceIdBuilder_.setMessage(builderForValue.build());
        }
        bitField0_ |= 0x00000001;
        onChanged();
        return this;
      }
      /**
       * <code>.metro.protobuf.UUID_PB instanceId = 1;</code>
       */
      public Builder mergeInstanceId(com.garvozo.metro.protocolbuffers.GenericObjectProto.UUID_PB value) {
        if (instanceIdBuilder_ == null) {
          // Merges field by field only when a real value is already stored. If the field is unset,
          // null or the shared default instance, value simply replaces it. For example, merging
          // into a fresh builder just stores value without creating a child builder.
          if (((bitField0_ & 0x00000001) != 0) &&
            instanceId_ != null &&
            instanceId_ != com.garvozo.metro.protocolbuffers.GenericObjectProto.UUID_PB.getDefaultInstance()) {
            getInstanceIdBuilder().mergeFrom(value);
          } else {
            instanceId_ = value;
          }
        } else {
          instanceIdBuilder_.mergeFrom(value);
        }
        if (instanceId_ != null) {
          bitField0_ |= 0x00000001;
          onChanged();
        }
        return this;
      }
      /**
       * <code>.metro.protobuf.UUID_PB instanceId = 1;</code>
       */
      public Builder clearInstanceId() {
        // Clears the bit and drops the field builder. Disposing it detaches it, so a caller still
        // holding its child builder can no longer feed changes into this builder.
        bitField0_ = (bitField0_ & ~0x00000001);
        instanceId_ = null;
        if (instanceIdBuilder_ != null) {
          instanceIdBuilder_.dispose();
          instanceIdBuilder_ = null;
        }
        onChanged();
        return this;
      }
      /**
       * <code>.metro.protobuf.UUID_PB instanceId = 1;</code>
       */
      public com.garvozo.metro.protocolbuffers.GenericObjectProto.UUID_PB.Builder getInstanceIdBuilder() {
        // Marks the field present before returning the child builder. Asking for the builder alone
        // makes hasInstanceId true, even if nothing is then set on it.
        bitField0_ |= 0x00000001;
        onChanged();
        return getInstanceIdFieldBuilder().getBuilder();
      }
      /**
       * <code>.metro.protobuf.UUID_PB instanceId = 1;</code>
       */
      public com.garvozo.metro.protocolbuffers.GenericObjectProto.UUID_PBOrBuilder getInstanceIdOrBuilder() {
        if (instanceIdBuilder_ != null) {
          // Prefers the field builder's live view, so reads see uncommitted edits to the child
          // builder.
          return instanceIdBuilder_.getMessageOrBuilder();
        } else {
          return instanceId_ == null ?
              com.garvozo.metro.protocolbuffers.GenericObjectProto.UUID_PB.getDefaultInstance() : instanceId_;
        }
      }
      /**
       * <code>.metro.protobuf.UUID_PB instanceId = 1;</code>
       */
      private com.google.protobuf.SingleFieldBuilderV3<
          com.garvozo.metro.protocolbuffers.GenericObjectProto.UUID_PB, com.garvozo.metro.protocolbuffers.GenericObjectProto.UUID_PB.Builder, com.garvozo.metro.protocolbuffers.GenericObjectProto.UUID_PBOrBuilder> 
          getInstanceIdFieldBuilder() {
        if (instanceIdBuilder_ == null) {
          // Moves the current value, or the default instance, into a new field builder. Then
          // instanceId_ is set to null, leaving the field builder as the only holder of the value.
          instanceIdBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
              com.garvozo.metro.protocolbuffers.GenericObjectProto.UUID_PB, com.garvozo.metro.protocolbuffers.GenericObjectProto.UUID_PB.Builder, com.garvozo.metro.protocolbuffers.GenericObjectProto.UUID_PBOrBuilder>(
                  getInstanceId(),
                  getParentForChildren(),
                  isClean());
          instanceId_ = null;
        }
        return instanceIdBuilder_;
      }

      /**
       * resourceId follows the same plain-value and field-builder scheme as instanceId, under
       * builder bit 0x2, which the message uses unchanged.
       */
      private com.garvozo.ignition.common.protocolbuffers.ResourceIdProto.ResourceIdPB resourceId_;
      private com.google.protobuf.SingleFieldBuilderV3<
          com.garvozo.ignition.common.protocolbuffers.ResourceIdProto.ResourceIdPB, com.garvozo.ignition.common.protocolbuffers.ResourceIdProto.ResourceIdPB.Builder, com.garvozo.ignition.common.protocolbuffers.ResourceIdProto.ResourceIdPBOrBuilder> resourceIdBuilder_;
      /**
       * <code>.common.protobuf.ResourceIdPB resourceId = 2;</code>
       * @return Whether the resourceId field is set.
       */
      public boolean hasResourceId() {
        return ((bitField0_ & 0x00000002) != 0);
      }
      /**
       * <code>.common.protobuf.ResourceIdPB resourceId = 2;</code>
       * @return The resourceId.
       */
      public com.garvozo.ignition.common.protocolbuffers.ResourceIdProto.ResourceIdPB getResourceId() {
        if (resourceIdBuilder_ == null) {
          return resourceId_ == null ? com.garvozo.ignition.common.protocolbuffers.ResourceIdProto.ResourceIdPB.getDefaultInstance() : resourceId_;
        } else {
          return resourceIdBuilder_.getMessage();
        }
      }
      /**
       * <code>.common.protobuf.ResourceIdPB resourceId = 2;</code>
       */
      public Builder setResourceId(com.garvozo.ignition.common.protocolbuffers.ResourceIdProto.ResourceIdPB value) {
        if (resourceIdBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          resourceId_ = value;
        } else {
          resourceIdBuilder_.setMessage(value);
        }
        bitField0_ |= 0x00000002;
        onChanged();
        return this;
      }
      /**
       * <code>.common.protobuf.ResourceIdPB resourceId = 2;</code>
       */
      public Builder setResourceId(
          com.garvozo.ignition.common.protocolbuffers.ResourceIdProto.ResourceIdPB.Builder builderForValue) {
        if (resourceIdBuilder_ == null) {
          resourceId_ = builderForValue.build();
        } else {
          resourceIdBuilder_.setMessage(builderForValue.build());
        }
        bitField0_ |= 0x00000002;
        onChanged();
        return this;
      }
      /**
       * <code>.common.protobuf.ResourceIdPB resourceId = 2;</code>
       */
      public Builder mergeResourceId(com.garvozo.ignition.common.protocolbuffers.ResourceIdProto.ResourceIdPB value) {
        if (resourceIdBuilder_ == null) {
          // Replaces rather than merges when the field is unset or holds the default ResourceIdPB,
          // so an empty target simply takes the incoming value object.
          if (((bitField0_ & 0x00000002) != 0) &&
            resourceId_ != null &&
            resourceId_ != com.garvozo.ignition.common.protocolbuffers.ResourceIdProto.ResourceIdPB.getDefaultInstance()) {
            getResourceIdBuilder().mergeFrom(value);
          } else {
            resourceId_ = value;
          }
        } else {
          resourceIdBuilder_.mergeFrom(value);
        }
        if (resourceId_ != null) {
          bitField0_ |= 0x00000002;
          onChanged();
        }
        return this;
      }
      /**
       * <code>.common.protobuf.ResourceIdPB resourceId = 2;</code>
       */
      public Builder clearResourceId() {
        // Clears presence and disposes the field builder. Afterwards getResourceId returns the
        // default instance and buildPartial0 leaves the result's field null.
        bitField0_ = (bitField0_ & ~0x00000002);
        resourceId_ = null;
        if (resourceIdBuilder_ != null) {
          resourceIdBuilder_.dispose();
          resourceIdBuilder_ = null;
        }
        onChanged();
        return this;
      }
      /**
       * <code>.common.protobuf.ResourceIdPB resourceId = 2;</code>
       */
      public com.garvozo.ignition.common.protocolbuffers.ResourceIdProto.ResourceIdPB.Builder getResourceIdBuilder() {
        // Like getInstanceIdBuilder, this marks resourceId present as a side effect, so
        // hasResourceId becomes true even if the returned builder is never changed.
        bitField0_ |= 0x00000002;
        onChanged();
        return getResourceIdFieldBuilder().getBuilder();
      }
      /**
       * <code>.common.protobuf.ResourceIdPB resourceId = 2;</code>
       */
      public com.garvozo.ignition.common.protocolbuffers.ResourceIdProto.ResourceIdPBOrBuilder getResourceIdOrBuilder() {
        if (resourceIdBuilder_ != null) {
          return resourceIdBuilder_.getMessageOrBuilder();
        } else {
          return resourceId_ == null ?
              com.garvozo.ignition.common.protocolbuffers.ResourceIdProto.ResourceIdPB.getDefaultInstance() : resourceId_;
        }
      }
      /**
       * <code>.common.protobuf.ResourceIdPB resourceId = 2;</code>
       */
      private com.google.protobuf.SingleFieldBuilderV3<
          com.garvozo.ignition.common.protocolbuffers.ResourceIdProto.ResourceIdPB, com.garvozo.ignition.common.protocolbuffers.ResourceIdProto.ResourceIdPB.Builder, com.garvozo.ignition.common.protocolbuffers.ResourceIdProto.ResourceIdPBOrBuilder> 
          getResourceIdFieldBuilder() {
        if (resourceIdBuilder_ == null) {
          // Seeds the field builder with the current value through getResourceId, which never
          // passes null, then nulls the plain field to hand over ownership.
          resourceIdBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
              com.garvozo.ignition.common.protocolbuffers.ResourceIdProto.ResourceIdPB, com.garvozo.ignition.common.protocolbuffers.ResourceIdProto.ResourceIdPB.Builder, com.garvozo.ignition.common.protocolbuffers.ResourceIdProto.ResourceIdPBOrBuilder>(
                  getResourceId(),
                  getParentForChildren(),
                  isClean());
          resourceId_ = null;
        }
        return resourceIdBuilder_;
      }

      /**
       * Starts as the shared empty list. Builder bit 0x4 says whether this builder owns a private
       * ArrayList it may change in place.
       */
      private java.util.List<com.garvozo.metro.protocolbuffers.GenericObjectProto.UUID_PB> currentElementIds_ =
        java.util.Collections.emptyList();
      private void ensureCurrentElementIdsIsMutable() {
        // Copy-on-write: the first change after construction, adoption or build copies the
        // elements into a new ArrayList and sets bit 0x4. Lists shared with built messages or
        // merged-from messages are left untouched.
        if (!((bitField0_ & 0x00000004) != 0)) {
          currentElementIds_ = new java.util.ArrayList<com.garvozo.metro.protocolbuffers.GenericObjectProto.UUID_PB>(currentElementIds_);
          bitField0_ |= 0x00000004;
         }
      }

      /**
       * Created on demand. While non-null it holds the elements instead of currentElementIds_, and
       * every list method below branches on it.
       */
      private com.google.protobuf.RepeatedFieldBuilderV3<
          com.garvozo.metro.protocolbuffers.GenericObjectProto.UUID_PB, com.garvozo.metro.protocolbuffers.GenericObjectProto.UUID_PB.Builder, com.garvozo.metro.protocolbuffers.GenericObjectProto.UUID_PBOrBuilder> currentElementIdsBuilder_;

      /**
       * <code>repeated .metro.protobuf.UUID_PB currentElementIds = 3;</code>
       */
      public java.util.List<com.garvozo.metro.protocolbuffers.GenericObjectProto.UUID_PB> getCurrentElementIdsList() {
        if (currentElementIdsBuilder_ == null) {
          // Wraps the list in an unmodifiable view, so callers cannot edit it without going
          // through the copy-on-write check.
          return java.util.Collections.unmodifiableList(currentElementIds_);
        } else {
          return currentElementIdsBuilder_.getMessageList();
        }
      }
      /**
       * <code>repeated .metro.protobuf.UUID_PB currentElementIds = 3;</code>
       */
      public int getCurrentElementIdsCount() {
        if (currentElementIdsBuilder_ == null) {
          // Reads the count from whichever holder is active. Both paths agree, because each switch
          // of holder moves the whole list across.
          return currentElementIds_.size();
        } else {
          return currentElementIdsBuilder_.getCount();
        }
      }
      /**
       * <code>repeated .metro.protobuf.UUID_PB currentElementIds = 3;</code>
       */
      public com.garvozo.metro.protocolbuffers.GenericObjectProto.UUID_PB getCurrentElementIds(int index) {
        if (currentElementIdsBuilder_ == null) {
          return currentElementIds_.get(index);
        } else {
          return currentElementIdsBuilder_.getMessage(index);
        }
      }
      /**
       * <code>repeated .metro.protobuf.UUID_PB currentElementIds = 3;</code>
       */
      public Builder setCurrentElementIds(
          int index, com.garvozo.metro.protocolbuffers.GenericObjectProto.UUID_PB value) {
        if (currentElementIdsBuilder_ == null) {
          // Replaces the element at index. Null is rejected, and an index outside 0..count-1
          // throws IndexOutOfBoundsException from the list.
          if (value == null) {
            throw new NullPointerException();
          }
          ensureCurrentElementIdsIsMutable();
          currentElementIds_.set(index, value);
          onChanged();
        } else {
          currentElementIdsBuilder_.setMessage(index, value);
        }
        return this;
      }
      /**
       * <code>repeated .metro.protobuf.UUID_PB currentElementIds = 3;</code>
       */
      public Builder setCurrentElementIds(
          int index, com.garvozo.metro.protocolbuffers.GenericObjectProto.UUID_PB.Builder builderForValue) {
        if (currentElementIdsBuilder_ == null) {
          ensureCurrentElementIdsIsMutable();
          // Builds the given builder first, so the list stores a finished snapshot that later
          // edits to builderForValue do not change.
          currentElementIds_.set(index, builderForValue.build());
          onChanged();
        } else {
          currentElementIdsBuilder_.setMessage(index, builderForValue.build());
        }
        return this;
      }
      /**
       * <code>repeated .metro.protobuf.UUID_PB currentElementIds = 3;</code>
       */
      public Builder addCurrentElementIds(com.garvozo.metro.protocolbuffers.GenericObjectProto.UUID_PB value) {
        if (currentElementIdsBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureCurrentElementIdsIsMutable();
          // Appends at the end after the copy-on-write check. Duplicate ids are allowed and kept.
          currentElementIds_.add(value);
          onChanged();
        } else {
          currentElementIdsBuilder_.addMessage(value);
        }
        return this;
      }
      /**
       * <code>repeated .metro.protobuf.UUID_PB currentElementIds = 3;</code>
       */
      public Builder addCurrentElementIds(
          int index, com.garvozo.metro.protocolbuffers.GenericObjectProto.UUID_PB value) {
        if (currentElementIdsBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureCurrentElementIdsIsMutable();
          // Inserts at index and shifts later elements right; an index equal to the count appends.
          // For example, adding x at 1 to [a, b] gives [a, x, b].
          currentElementIds_.add(index, value);
          onChanged();
        } else {
          currentElementIdsBuilder_.addMessage(index, value);
        }
        return this;
      }
      /**
       * <code>repeated .metro.protobuf.UUID_PB currentElementIds = 3;</code>
       */
      public Builder addCurrentElementIds(
          com.garvozo.metro.protocolbuffers.GenericObjectProto.UUID_PB.Builder builderForValue) {
        if (currentElementIdsBuilder_ == null) {
          ensureCurrentElementIdsIsMutable();
          currentElementIds_.add(builderForValue.build());
          onChanged();
        } else {
          currentElementIdsBuilder_.addMessage(builderForValue.build());
        }
        return this;
      }
      /**
       * <code>repeated .metro.protobuf.UUID_PB currentElementIds = 3;</code>
       */
      public Builder addCurrentElementIds(
          int index, com.garvozo.metro.protocolbuffers.GenericObjectProto.UUID_PB.Builder builderForValue) {
        if (currentElementIdsBuilder_ == null) {
          ensureCurrentElementIdsIsMutable();
          currentElementIds_.add(index, builderForValue.build());
          onChanged();
        } else {
          currentElementIdsBuilder_.addMessage(index, builderForValue.build());
        }
        return this;
      }
      /**
       * <code>repeated .metro.protobuf.UUID_PB currentElementIds = 3;</code>
       */
      public Builder addAllCurrentElementIds(
          java.lang.Iterable<? extends com.garvozo.metro.protocolbuffers.GenericObjectProto.UUID_PB> values) {
        if (currentElementIdsBuilder_ == null) {
          ensureCurrentElementIdsIsMutable();
          // Copies every element from the iterable in order. The library helper rejects null
          // elements with NullPointerException.
          com.google.protobuf.AbstractMessageLite.Builder.addAll(
              values, currentElementIds_);
          onChanged();
        } else {
          currentElementIdsBuilder_.addAllMessages(values);
        }
        return this;
      }
      /**
       * <code>repeated .metro.protobuf.UUID_PB currentElementIds = 3;</code>
       */
      public Builder clearCurrentElementIds() {
        if (currentElementIdsBuilder_ == null) {
          // Drops back to the shared empty list and clears the ownership bit, so nothing is copied
          // until the next add.
          currentElementIds_ = java.util.Collections.emptyList();
          bitField0_ = (bitField0_ & ~0x00000004);
          onChanged();
        } else {
          currentElementIdsBuilder_.clear();
        }
        return this;
      }
      /**
       * <code>repeated .metro.protobuf.UUID_PB currentElementIds = 3;</code>
       */
      public Builder removeCurrentElementIds(int index) {
        if (currentElementIdsBuilder_ == null) {
          ensureCurrentElementIdsIsMutable();
          // Removes and shifts later elements left. For example, removing index 0 from [a, b, c]
          // leaves [b, c].
          currentElementIds_.remove(index);
          onChanged();
        } else {
          currentElementIdsBuilder_.remove(index);
        }
        return this;
      }
      /**
       * <code>repeated .metro.protobuf.UUID_PB currentElementIds = 3;</code>
       */
      public com.garvozo.metro.protocolbuffers.GenericObjectProto.UUID_PB.Builder getCurrentElementIdsBuilder(
          int index) {
        // Asking for an element's builder switches the whole list into field-builder mode for the
        // rest of this builder's life, unless clear or a merge into an empty list drops it.
        return getCurrentElementIdsFieldBuilder().getBuilder(index);
      }
      /**
       * <code>repeated .metro.protobuf.UUID_PB currentElementIds = 3;</code>
       */
      public com.garvozo.metro.protocolbuffers.GenericObjectProto.UUID_PBOrBuilder getCurrentElementIdsOrBuilder(
          int index) {
        if (currentElementIdsBuilder_ == null) {
          return currentElementIds_.get(index);  } else {
          return currentElementIdsBuilder_.getMessageOrBuilder(index);
        }
      }
      /**
       * <code>repeated .metro.protobuf.UUID_PB currentElementIds = 3;</code>
       */
      public java.util.List<? extends com.garvozo.metro.protocolbuffers.GenericObjectProto.UUID_PBOrBuilder> 
           getCurrentElementIdsOrBuilderList() {
        if (currentElementIdsBuilder_ != null) {
          return currentElementIdsBuilder_.getMessageOrBuilderList();
        } else {
          return java.util.Collections.unmodifiableList(currentElementIds_);
        }
      }
      /**
       * <code>repeated .metro.protobuf.UUID_PB currentElementIds = 3;</code>
       */
      public com.garvozo.metro.protocolbuffers.GenericObjectProto.UUID_PB.Builder addCurrentElementIdsBuilder() {
        // Appends a default UUID_PB and returns its builder, so the caller fills in the new
        // element in place.
        return getCurrentElementIdsFieldBuilder().addBuilder(
            com.garvozo.metro.protocolbuffers.GenericObjectProto.UUID_PB.getDefaultInstance());
      }
      /**
       * <code>repeated .metro.protobuf.UUID_PB currentElementIds = 3;</code>
       */
      public com.garvozo.metro.protocolbuffers.GenericObjectProto.UUID_PB.Builder addCurrentElementIdsBuilder(
          int index) {
        return getCurrentElementIdsFieldBuilder().addBuilder(
            index, com.garvozo.metro.protocolbuffers.GenericObjectProto.UUID_PB.getDefaultInstance());
      }
      /**
       * <code>repeated .metro.protobuf.UUID_PB currentElementIds = 3;</code>
       */
      public java.util.List<com.garvozo.metro.protocolbuffers.GenericObjectProto.UUID_PB.Builder> 
           getCurrentElementIdsBuilderList() {
        return getCurrentElementIdsFieldBuilder().getBuilderList();
      }
      private com.google.protobuf.RepeatedFieldBuilderV3<
          com.garvozo.metro.protocolbuffers.GenericObjectProto.UUID_PB, com.garvozo.metro.protocolbuffers.GenericObjectProto.UUID_PB.Builder, com.garvozo.metro.protocolbuffers.GenericObjectProto.UUID_PBOrBuilder> 
          getCurrentElementIdsFieldBuilder() {
        if (currentElementIdsBuilder_ == null) {
          // Hands the current list and its ownership bit to the field builder; the bit tells it
          // whether it may change that list in place. currentElementIds_ is then set to null,
          // leaving the field builder as the only holder.
          currentElementIdsBuilder_ = new com.google.protobuf.RepeatedFieldBuilderV3<
              com.garvozo.metro.protocolbuffers.GenericObjectProto.UUID_PB, com.garvozo.metro.protocolbuffers.GenericObjectProto.UUID_PB.Builder, com.garvozo.metro.protocolbuffers.GenericObjectProto.UUID_PBOrBuilder>(
                  currentElementIds_,
                  ((bitField0_ & 0x00000004) != 0),
                  getParentForChildren(),
                  isClean());
          currentElementIds_ = null;
        }
        return currentElementIdsBuilder_;
      }

      /**
       * chartScope uses builder bit 0x8 while the built message uses 0x4. Code that tests raw bits
       * must pick the mask matching the object.
       */
      private com.garvozo.sfc.rpc.proto.gen.PyChartScopeProto.PyChartScopePB chartScope_;
      private com.google.protobuf.SingleFieldBuilderV3<
          com.garvozo.sfc.rpc.proto.gen.PyChartScopeProto.PyChartScopePB, com.garvozo.sfc.rpc.proto.gen.PyChartScopeProto.PyChartScopePB.Builder, com.garvozo.sfc.rpc.proto.gen.PyChartScopeProto.PyChartScopePBOrBuilder> chartScopeBuilder_;
      /**
       * <code>.sfc.protobuf.PyChartScopePB chartScope = 4;</code>
       * @return Whether the chartScope field is set.
       */
      public boolean hasChartScope() {
        return ((bitField0_ & 0x00000008) != 0);
      }
      /**
       * <code>.sfc.protobuf.PyChartScopePB chartScope = 4;</code>
       * @return The chartScope.
       */
      public com.garvozo.sfc.rpc.proto.gen.PyChartScopeProto.PyChartScopePB getChartScope() {
        if (chartScopeBuilder_ == null) {
          return chartScope_ == null ? com.garvozo.sfc.rpc.proto.gen.PyChartScopeProto.PyChartScopePB.getDefaultInstance() : chartScope_;
        } else {
          return chartScopeBuilder_.getMessage();
        }
      }
      /**
       * <code>.sfc.protobuf.PyChartScopePB chartScope = 4;</code>
       */
      public Builder setChartScope(com.garvozo.sfc.rpc.proto.gen.PyChartScopeProto.PyChartScopePB value) {
        if (chartScopeBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          chartScope_ = value;
        } else {
          chartScopeBuilder_.setMessage(value);
        }
        bitField0_ |= 0x00000008;
        onChanged();
        return this;
      }
      /**
       * <code>.sfc.protobuf.PyChartScopePB chartScope = 4;</code>
       */
      public Builder setChartScope(
          com.garvozo.sfc.rpc.proto.gen.PyChartScopeProto.PyChartScopePB.Builder builderForValue) {
        if (chartScopeBuilder_ == null) {
          chartScope_ = builderForValue.build();
        } else {
          chartScopeBuilder_.setMessage(builderForValue.build());
        }
        bitField0_ |= 0x00000008;
        onChanged();
        return this;
      }
      /**
       * <code>.sfc.protobuf.PyChartScopePB chartScope = 4;</code>
       */
      public Builder mergeChartScope(com.garvozo.sfc.rpc.proto.gen.PyChartScopeProto.PyChartScopePB value) {
        if (chartScopeBuilder_ == null) {
          // Tests builder bit 0x8, the builder's chartScope bit. A set, non-default scope is
          // merged field by field; otherwise value replaces it.
          if (((bitField0_ & 0x00000008) != 0) &&
            chartScope_ != null &&
            chartScope_ != com.garvozo.sfc.rpc.proto.gen.PyChartScopeProto.PyChartScopePB.getDefaultInstance()) {
            getChartScopeBuilder().mergeFrom(value);
          } else {
            chartScope_ = value;
          }
        } else {
          chartScopeBuilder_.mergeFrom(value);
        }
        if (chartScope_ != null) {
          bitField0_ |= 0x00000008;
          onChanged();
        }
        return this;
      }
      /**
       * <code>.sfc.protobuf.PyChartScopePB chartScope = 4;</code>
       */
      public Builder clearChartScope() {
        bitField0_ = (bitField0_ & ~0x00000008);
        chartScope_ = null;
        if (chartScopeBuilder_ != null) {
          chartScopeBuilder_.dispose();
          chartScopeBuilder_ = null;
        }
        onChanged();
        return this;
      }
      /**
       * <code>.sfc.protobuf.PyChartScopePB chartScope = 4;</code>
       */
      public com.garvozo.sfc.rpc.proto.gen.PyChartScopeProto.PyChartScopePB.Builder getChartScopeBuilder() {
        // Sets builder bit 0x8 before handing out the child builder, so the scope counts as
        // present from this point on.
        bitField0_ |= 0x00000008;
        onChanged();
        return getChartScopeFieldBuilder().getBuilder();
      }
      /**
       * <code>.sfc.protobuf.PyChartScopePB chartScope = 4;</code>
       */
      public com.garvozo.sfc.rpc.proto.gen.PyChartScopeProto.PyChartScopePBOrBuilder getChartScopeOrBuilder() {
        if (chartScopeBuilder_ != null) {
          return chartScopeBuilder_.getMessageOrBuilder();
        } else {
          return chartScope_ == null ?
              com.garvozo.sfc.rpc.proto.gen.PyChartScopeProto.PyChartScopePB.getDefaultInstance() : chartScope_;
        }
      }
      /**
       * <code>.sfc.protobuf.PyChartScopePB chartScope = 4;</code>
       */
      private com.google.protobuf.SingleFieldBuilderV3<
          com.garvozo.sfc.rpc.proto.gen.PyChartScopeProto.PyChartScopePB, com.garvozo.sfc.rpc.proto.gen.PyChartScopeProto.PyChartScopePB.Builder, com.garvozo.sfc.rpc.proto.gen.PyChartScopeProto.PyChartScopePBOrBuilder> 
          getChartScopeFieldBuilder() {
        if (chartScopeBuilder_ == null) {
          chartScopeBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
              com.garvozo.sfc.rpc.proto.gen.PyChartScopeProto.PyChartScopePB, com.garvozo.sfc.rpc.proto.gen.PyChartScopeProto.PyChartScopePB.Builder, com.garvozo.sfc.rpc.proto.gen.PyChartScopeProto.PyChartScopePBOrBuilder>(
                  getChartScope(),
                  getParentForChildren(),
                  isClean());
          chartScope_ = null;
        }
        return chartScopeBuilder_;
      }

      /**
       * elementStatus sits at builder bit 0x10 and at message bit 0x8.
       */
      private com.garvozo.metro.protocolbuffers.MapProto.MapPB elementStatus_;
      private com.google.protobuf.SingleFieldBuilderV3<
          com.garvozo.metro.protocolbuffers.MapProto.MapPB, com.garvozo.metro.protocolbuffers.MapProto.MapPB.Builder, com.garvozo.metro.protocolbuffers.MapProto.MapPBOrBuilder> elementStatusBuilder_;
      /**
       * <code>.metro.protobuf.MapPB elementStatus = 5;</code>
       * @return Whether the elementStatus field is set.
       */
      public boolean hasElementStatus() {
        return ((bitField0_ & 0x00000010) != 0);
      }
      /**
       * <code>.metro.protobuf.MapPB elementStatus = 5;</code>
       * @return The elementStatus.
       */
      public com.garvozo.metro.protocolbuffers.MapProto.MapPB getElementStatus() {
        if (elementStatusBuilder_ == null) {
          return elementStatus_ == null ? com.garvozo.metro.protocolbuffers.MapProto.MapPB.getDefaultInstance() : elementStatus_;
        } else {
          return elementStatusBuilder_.getMessage();
        }
      }
      /**
       * <code>.metro.protobuf.MapPB elementStatus = 5;</code>
       */
      public Builder setElementStatus(com.garvozo.metro.protocolbuffers.MapProto.MapPB value) {
        if (elementStatusBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          elementStatus_ = value;
        } else {
          elementStatusBuilder_.setMessage(value);
        }
        bitField0_ |= 0x00000010;
        onChanged();
        return this;
      }
      /**
       * <code>.metro.protobuf.MapPB elementStatus = 5;</code>
       */
      public Builder setElementStatus(
          com.garvozo.metro.protocolbuffers.MapProto.MapPB.Builder builderForValue) {
        if (elementStatusBuilder_ == null) {
          elementStatus_ = builderForValue.build();
        } else {
          elementStatusBuilder_.setMessage(builderForValue.build());
        }
        bitField0_ |= 0x00000010;
        onChanged();
        return this;
      }
      /**
       * <code>.metro.protobuf.MapPB elementStatus = 5;</code>
       */
      public Builder mergeElementStatus(com.garvozo.metro.protocolbuffers.MapProto.MapPB value) {
        if (elementStatusBuilder_ == null) {
          // Merges into an existing non-default map through its builder; an unset field just takes
          // value. How entries of the two maps combine is decided by MapPB's own merge.
          if (((bitField0_ & 0x00000010) != 0) &&
            elementStatus_ != null &&
            elementStatus_ != com.garvozo.metro.protocolbuffers.MapProto.MapPB.getDefaultInstance()) {
            getElementStatusBuilder().mergeFrom(value);
          } else {
            elementStatus_ = value;
          }
        } else {
          elementStatusBuilder_.mergeFrom(value);
        }
        if (elementStatus_ != null) {
          bitField0_ |= 0x00000010;
          onChanged();
        }
        return this;
      }
      /**
       * <code>.metro.protobuf.MapPB elementStatus = 5;</code>
       */
      public Builder clearElementStatus() {
        bitField0_ = (bitField0_ & ~0x00000010);
        elementStatus_ = null;
        if (elementStatusBuilder_ != null) {
          elementStatusBuilder_.dispose();
          elementStatusBuilder_ = null;
        }
        onChanged();
        return this;
      }
      /**
       * <code>.metro.protobuf.MapPB elementStatus = 5;</code>
       */
      public com.garvozo.metro.protocolbuffers.MapProto.MapPB.Builder getElementStatusBuilder() {
        // Returns the live child builder and marks the map present. Entries added through it show
        // up in the next build.
        bitField0_ |= 0x00000010;
        onChanged();
        return getElementStatusFieldBuilder().getBuilder();
      }
      /**
       * <code>.metro.protobuf.MapPB elementStatus = 5;</code>
       */
      public com.garvozo.metro.protocolbuffers.MapProto.MapPBOrBuilder getElementStatusOrBuilder() {
        if (elementStatusBuilder_ != null) {
          return elementStatusBuilder_.getMessageOrBuilder();
        } else {
          return elementStatus_ == null ?
              com.garvozo.metro.protocolbuffers.MapProto.MapPB.getDefaultInstance() : elementStatus_;
        }
      }
      /**
       * <code>.metro.protobuf.MapPB elementStatus = 5;</code>
       */
      private com.google.protobuf.SingleFieldBuilderV3<
          com.garvozo.metro.protocolbuffers.MapProto.MapPB, com.garvozo.metro.protocolbuffers.MapProto.MapPB.Builder, com.garvozo.metro.protocolbuffers.MapProto.MapPBOrBuilder> 
          getElementStatusFieldBuilder() {
        if (elementStatusBuilder_ == null) {
          elementStatusBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
              com.garvozo.metro.protocolbuffers.MapProto.MapPB, com.garvozo.metro.protocolbuffers.MapProto.MapPB.Builder, com.garvozo.metro.protocolbuffers.MapProto.MapPBOrBuilder>(
                  getElementStatus(),
                  getParentForChildren(),
                  isClean());
          elementStatus_ = null;
        }
        return elementStatusBuilder_;
      }

      /**
       * Holds a String or a ByteString, converted lazily by the two getters below, and starts as
       * the empty string.
       */
      private java.lang.Object chartPath_ = "";
      /**
       * <code>string chartPath = 6;</code>
       * @return The chartPath.
       */
      public java.lang.String getChartPath() {
        java.lang.Object ref = chartPath_;
        // A ByteString stored by setChartPathBytes or adopted from a merged message is decoded
        // once and cached as a String.
        if (!(ref instanceof java.lang.String)) {
          com.google.protobuf.ByteString bs =
              (com.google.protobuf.ByteString) ref;
          java.lang.String s = bs.toStringUtf8();
          chartPath_ = s;
          return s;
        } else {
          return (java.lang.String) ref;
        }
      }
      /**
       * <code>string chartPath = 6;</code>
       * @return The bytes for chartPath.
       */
      public com.google.protobuf.ByteString
          getChartPathBytes() {
        java.lang.Object ref = chartPath_;
        if (ref instanceof String) {
          com.google.protobuf.ByteString b = 
              com.google.protobuf.ByteString.copyFromUtf8(
                  (java.lang.String) ref);
          chartPath_ = b;
          return b;
        } else {
          return (com.google.protobuf.ByteString) ref;
        }
      }
      /**
       * <code>string chartPath = 6;</code>
       * @param value The chartPath to set.
       * @return This builder for chaining.
       */
      public Builder setChartPath(
          java.lang.String value) {
        // Null is rejected. An empty string is accepted and sets bit 0x20, but writeTo skips empty
        // strings, so it still serializes as nothing.
        if (value == null) { throw new NullPointerException(); }
        chartPath_ = value;
        bitField0_ |= 0x00000020;
        onChanged();
        return this;
      }
      /**
       * <code>string chartPath = 6;</code>
       * @return This builder for chaining.
       */
      public Builder clearChartPath() {
        // Resets to the default instance's value, "", and clears bit 0x20, so buildPartial0 leaves
        // the result's field at its initializer.
        chartPath_ = getDefaultInstance().getChartPath();
        bitField0_ = (bitField0_ & ~0x00000020);
        onChanged();
        return this;
      }
      /**
       * <code>string chartPath = 6;</code>
       * @param value The bytes for chartPath to set.
       * @return This builder for chaining.
       */
      public Builder setChartPathBytes(
          com.google.protobuf.ByteString value) {
        if (value == null) { throw new NullPointerException(); }
        // checkByteStringIsUtf8 throws IllegalArgumentException on invalid UTF-8, so the bytes
        // path cannot store text that getChartPath would fail to decode faithfully.
        checkByteStringIsUtf8(value);
        chartPath_ = value;
        bitField0_ |= 0x00000020;
        onChanged();
        return this;
      }

      /**
       * startedBy mirrors chartPath in storage and lazy conversion, under builder bit 0x40 and
       * field number 7.
       */
      private java.lang.Object startedBy_ = "";
      /**
       * <code>string startedBy = 7;</code>
       * @return The startedBy.
       */
      public java.lang.String getStartedBy() {
        java.lang.Object ref = startedBy_;
        if (!(ref instanceof java.lang.String)) {
          com.google.protobuf.ByteString bs =
              (com.google.protobuf.ByteString) ref;
          java.lang.String s = bs.toStringUtf8();
          startedBy_ = s;
          return s;
        } else {
          return (java.lang.String) ref;
        }
      }
      /**
       * <code>string startedBy = 7;</code>
       * @return The bytes for startedBy.
       */
      public com.google.protobuf.ByteString
          getStartedByBytes() {
        java.lang.Object ref = startedBy_;
        if (ref instanceof String) {
          com.google.protobuf.ByteString b = 
              com.google.protobuf.ByteString.copyFromUtf8(
                  (java.lang.String) ref);
          startedBy_ = b;
          return b;
        } else {
          return (com.google.protobuf.ByteString) ref;
        }
      }
      /**
       * <code>string startedBy = 7;</code>
       * @param value The startedBy to set.
       * @return This builder for chaining.
       */
      public Builder setStartedBy(
          java.lang.String value) {
        // Null is rejected. Any non-null text, including "", sets bit 0x40 so buildPartial0 copies
        // it.
        if (value == null) { throw new NullPointerException(); }
        startedBy_ = value;
        bitField0_ |= 0x00000040;
        onChanged();
        return this;
      }
      /**
       * <code>string startedBy = 7;</code>
       * @return This builder for chaining.
       */
      public Builder clearStartedBy() {
        startedBy_ = getDefaultInstance().getStartedBy();
        bitField0_ = (bitField0_ & ~0x00000040);
        onChanged();
        return this;
      }
      /**
       * <code>string startedBy = 7;</code>
       * @param value The bytes for startedBy to set.
       * @return This builder for chaining.
       */
      public Builder setStartedByBytes(
          com.google.protobuf.ByteString value) {
        if (value == null) { throw new NullPointerException(); }
        // Same UTF-8 check as setChartPathBytes; the ByteString is stored without conversion until
        // getStartedBy decodes it.
        checkByteStringIsUtf8(value);
        startedBy_ = value;
        bitField0_ |= 0x00000040;
        onChanged();
        return this;
      }

      /**
       * Raw enum number. Bit 0x80 marks it as set so buildPartial0 copies it into the result.
       */
      private int chartState_ = 0;
      /**
       * <code>.sfc.protobuf.ChartStateEnumPb chartState = 8;</code>
       * @return The enum numeric value on the wire for chartState.
       */
      @java.lang.Override public int getChartStateValue() {
        return chartState_;
      }
      /**
       * <code>.sfc.protobuf.ChartStateEnumPb chartState = 8;</code>
       * @param value The enum numeric value on the wire for chartState to set.
       * @return This builder for chaining.
       */
      public Builder setChartStateValue(int value) {
        // Accepts any int, including numbers without an enum constant, which getChartState then
        // reports as UNRECOGNIZED.
        chartState_ = value;
        bitField0_ |= 0x00000080;
        onChanged();
        return this;
      }
      /**
       * <code>.sfc.protobuf.ChartStateEnumPb chartState = 8;</code>
       * @return The chartState.
       */
      @java.lang.Override
      public com.garvozo.sfc.rpc.proto.gen.ChartStateEnumProto.ChartStateEnumPb getChartState() {
        com.garvozo.sfc.rpc.proto.gen.ChartStateEnumProto.ChartStateEnumPb result = com.garvozo.sfc.rpc.proto.gen.ChartStateEnumProto.ChartStateEnumPb.forNumber(chartState_);
        // Maps a number without a constant to UNRECOGNIZED, the same way the message's
        // getChartState does.
        return result == null ? com.garvozo.sfc.rpc.proto.gen.ChartStateEnumProto.ChartStateEnumPb.UNRECOGNIZED : result;
      }
      /**
       * <code>.sfc.protobuf.ChartStateEnumPb chartState = 8;</code>
       * @param value The chartState to set.
       * @return This builder for chaining.
       */
      public Builder setChartState(com.garvozo.sfc.rpc.proto.gen.ChartStateEnumProto.ChartStateEnumPb value) {
        if (value == null) {
          throw new NullPointerException();
        }
        bitField0_ |= 0x00000080;
        // Stores the constant's wire number, so the builder and the message keep only ints and
        // never the enum object.
        chartState_ = value.getNumber();
        onChanged();
        return this;
      }
      /**
       * <code>.sfc.protobuf.ChartStateEnumPb chartState = 8;</code>
       * @return This builder for chaining.
       */
      public Builder clearChartState() {
        bitField0_ = (bitField0_ & ~0x00000080);
        // Back to number 0 with bit 0x80 off, so buildPartial0 leaves the result at its
        // initializer, 0.
        chartState_ = 0;
        onChanged();
        return this;
      }

      /**
       * enclosingChartMap sits at builder bit 0x100 and at message bit 0x10.
       */
      private com.garvozo.metro.protocolbuffers.MapProto.MapPB enclosingChartMap_;
      private com.google.protobuf.SingleFieldBuilderV3<
          com.garvozo.metro.protocolbuffers.MapProto.MapPB, com.garvozo.metro.protocolbuffers.MapProto.MapPB.Builder, com.garvozo.metro.protocolbuffers.MapProto.MapPBOrBuilder> enclosingChartMapBuilder_;
      /**
       * <code>.metro.protobuf.MapPB enclosingChartMap = 9;</code>
       * @return Whether the enclosingChartMap field is set.
       */
      public boolean hasEnclosingChartMap() {
        return ((bitField0_ & 0x00000100) != 0);
      }
      /**
       * <code>.metro.protobuf.MapPB enclosingChartMap = 9;</code>
       * @return The enclosingChartMap.
       */
      public com.garvozo.metro.protocolbuffers.MapProto.MapPB getEnclosingChartMap() {
        if (enclosingChartMapBuilder_ == null) {
          return enclosingChartMap_ == null ? com.garvozo.metro.protocolbuffers.MapProto.MapPB.getDefaultInstance() : enclosingChartMap_;
        } else {
          return enclosingChartMapBuilder_.getMessage();
        }
      }
      /**
       * <code>.metro.protobuf.MapPB enclosingChartMap = 9;</code>
       */
      public Builder setEnclosingChartMap(com.garvozo.metro.protocolbuffers.MapProto.MapPB value) {
        if (enclosingChartMapBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          enclosingChartMap_ = value;
        } else {
          enclosingChartMapBuilder_.setMessage(value);
        }
        bitField0_ |= 0x00000100;
        onChanged();
        return this;
      }
      /**
       * <code>.metro.protobuf.MapPB enclosingChartMap = 9;</code>
       */
      public Builder setEnclosingChartMap(
          com.garvozo.metro.protocolbuffers.MapProto.MapPB.Builder builderForValue) {
        if (enclosingChartMapBuilder_ == null) {
          enclosingChartMap_ = builderForValue.build();
        } else {
          enclosingChartMapBuilder_.setMessage(builderForValue.build());
        }
        bitField0_ |= 0x00000100;
        onChanged();
        return this;
      }
      /**
       * <code>.metro.protobuf.MapPB enclosingChartMap = 9;</code>
       */
      public Builder mergeEnclosingChartMap(com.garvozo.metro.protocolbuffers.MapProto.MapPB value) {
        if (enclosingChartMapBuilder_ == null) {
          // Merges into an existing non-default enclosing map; an unset or default map is replaced
          // by value.
          if (((bitField0_ & 0x00000100) != 0) &&
            enclosingChartMap_ != null &&
            enclosingChartMap_ != com.garvozo.metro.protocolbuffers.MapProto.MapPB.getDefaultInstance()) {
            getEnclosingChartMapBuilder().mergeFrom(value);
          } else {
            enclosingChartMap_ = value;
          }
        } else {
          enclosingChartMapBuilder_.mergeFrom(value);
        }
        if (enclosingChartMap_ != null) {
          bitField0_ |= 0x00000100;
          onChanged();
        }
        return this;
      }
      /**
       * <code>.metro.protobuf.MapPB enclosingChartMap = 9;</code>
       */
      public Builder clearEnclosingChartMap() {
        bitField0_ = (bitField0_ & ~0x00000100);
        enclosingChartMap_ = null;
        if (enclosingChartMapBuilder_ != null) {
          enclosingChartMapBuilder_.dispose();
          enclosingChartMapBuilder_ = null;
        }
        onChanged();
        return this;
      }
      /**
       * <code>.metro.protobuf.MapPB enclosingChartMap = 9;</code>
       */
      public com.garvozo.metro.protocolbuffers.MapProto.MapPB.Builder getEnclosingChartMapBuilder() {
        // Marks the enclosing map present before returning its child builder.
        bitField0_ |= 0x00000100;
        onChanged();
        return getEnclosingChartMapFieldBuilder().getBuilder();
      }
      /**
       * <code>.metro.protobuf.MapPB enclosingChartMap = 9;</code>
       */
      public com.garvozo.metro.protocolbuffers.MapProto.MapPBOrBuilder getEnclosingChartMapOrBuilder() {
        if (enclosingChartMapBuilder_ != null) {
          return enclosingChartMapBuilder_.getMessageOrBuilder();
        } else {
          return enclosingChartMap_ == null ?
              com.garvozo.metro.protocolbuffers.MapProto.MapPB.getDefaultInstance() : enclosingChartMap_;
        }
      }
      /**
       * <code>.metro.protobuf.MapPB enclosingChartMap = 9;</code>
       */
      private com.google.protobuf.SingleFieldBuilderV3<
          com.garvozo.metro.protocolbuffers.MapProto.MapPB, com.garvozo.metro.protocolbuffers.MapProto.MapPB.Builder, com.garvozo.metro.protocolbuffers.MapProto.MapPBOrBuilder> 
          getEnclosingChartMapFieldBuilder() {
        if (enclosingChartMapBuilder_ == null) {
          enclosingChartMapBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
              com.garvozo.metro.protocolbuffers.MapProto.MapPB, com.garvozo.metro.protocolbuffers.MapProto.MapPB.Builder, com.garvozo.metro.protocolbuffers.MapProto.MapPBOrBuilder>(
                  getEnclosingChartMap(),
                  getParentForChildren(),
                  isClean());
          enclosingChartMap_ = null;
        }
        return enclosingChartMapBuilder_;
      }

      /**
       * virtualSteps sits at builder bit 0x200 and at message bit 0x20, the highest bit in each
       * mask.
       */
      private com.garvozo.metro.protocolbuffers.MapProto.MapPB virtualSteps_;
      private com.google.protobuf.SingleFieldBuilderV3<
          com.garvozo.metro.protocolbuffers.MapProto.MapPB, com.garvozo.metro.protocolbuffers.MapProto.MapPB.Builder, com.garvozo.metro.protocolbuffers.MapProto.MapPBOrBuilder> virtualStepsBuilder_;
      /**
       * <code>.metro.protobuf.MapPB virtualSteps = 10;</code>
       * @return Whether the virtualSteps field is set.
       */
      public boolean hasVirtualSteps() {
        return ((bitField0_ & 0x00000200) != 0);
      }
      /**
       * <code>.metro.protobuf.MapPB virtualSteps = 10;</code>
       * @return The virtualSteps.
       */
      public com.garvozo.metro.protocolbuffers.MapProto.MapPB getVirtualSteps() {
        if (virtualStepsBuilder_ == null) {
          return virtualSteps_ == null ? com.garvozo.metro.protocolbuffers.MapProto.MapPB.getDefaultInstance() : virtualSteps_;
        } else {
          return virtualStepsBuilder_.getMessage();
        }
      }
      /**
       * <code>.metro.protobuf.MapPB virtualSteps = 10;</code>
       */
      public Builder setVirtualSteps(com.garvozo.metro.protocolbuffers.MapProto.MapPB value) {
        if (virtualStepsBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          virtualSteps_ = value;
        } else {
          virtualStepsBuilder_.setMessage(value);
        }
        bitField0_ |= 0x00000200;
        onChanged();
        return this;
      }
      /**
       * <code>.metro.protobuf.MapPB virtualSteps = 10;</code>
       */
      public Builder setVirtualSteps(
          com.garvozo.metro.protocolbuffers.MapProto.MapPB.Builder builderForValue) {
        if (virtualStepsBuilder_ == null) {
          virtualSteps_ = builderForValue.build();
        } else {
          virtualStepsBuilder_.setMessage(builderForValue.build());
        }
        bitField0_ |= 0x00000200;
        onChanged();
        return this;
      }
      /**
       * <code>.metro.protobuf.MapPB virtualSteps = 10;</code>
       */
      public Builder mergeVirtualSteps(com.garvozo.metro.protocolbuffers.MapProto.MapPB value) {
        if (virtualStepsBuilder_ == null) {
          // Merges into an existing non-default virtual-steps map; otherwise value is stored
          // directly.
          if (((bitField0_ & 0x00000200) != 0) &&
            virtualSteps_ != null &&
            virtualSteps_ != com.garvozo.metro.protocolbuffers.MapProto.MapPB.getDefaultInstance()) {
            getVirtualStepsBuilder().mergeFrom(value);
          } else {
            virtualSteps_ = value;
          }
        } else {
          virtualStepsBuilder_.mergeFrom(value);
        }
        if (virtualSteps_ != null) {
          bitField0_ |= 0x00000200;
          onChanged();
        }
        return this;
      }
      /**
       * <code>.metro.protobuf.MapPB virtualSteps = 10;</code>
       */
      public Builder clearVirtualSteps() {
        bitField0_ = (bitField0_ & ~0x00000200);
        virtualSteps_ = null;
        if (virtualStepsBuilder_ != null) {
          virtualStepsBuilder_.dispose();
          virtualStepsBuilder_ = null;
        }
        onChanged();
        return this;
      }
      /**
       * <code>.metro.protobuf.MapPB virtualSteps = 10;</code>
       */
      public com.garvozo.metro.protocolbuffers.MapProto.MapPB.Builder getVirtualStepsBuilder() {
        // Marks virtualSteps present before returning its child builder, so the map is written
        // even if left empty.
        bitField0_ |= 0x00000200;
        onChanged();
        return getVirtualStepsFieldBuilder().getBuilder();
      }
      /**
       * <code>.metro.protobuf.MapPB virtualSteps = 10;</code>
       */
      public com.garvozo.metro.protocolbuffers.MapProto.MapPBOrBuilder getVirtualStepsOrBuilder() {
        if (virtualStepsBuilder_ != null) {
          return virtualStepsBuilder_.getMessageOrBuilder();
        } else {
          return virtualSteps_ == null ?
              com.garvozo.metro.protocolbuffers.MapProto.MapPB.getDefaultInstance() : virtualSteps_;
        }
      }
      /**
       * <code>.metro.protobuf.MapPB virtualSteps = 10;</code>
       */
      private com.google.protobuf.SingleFieldBuilderV3<
          com.garvozo.metro.protocolbuffers.MapProto.MapPB, com.garvozo.metro.protocolbuffers.MapProto.MapPB.Builder, com.garvozo.metro.protocolbuffers.MapProto.MapPBOrBuilder> 
          getVirtualStepsFieldBuilder() {
        if (virtualStepsBuilder_ == null) {
          virtualStepsBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
              com.garvozo.metro.protocolbuffers.MapProto.MapPB, com.garvozo.metro.protocolbuffers.MapProto.MapPB.Builder, com.garvozo.metro.protocolbuffers.MapProto.MapPBOrBuilder>(
                  getVirtualSteps(),
                  getParentForChildren(),
                  isClean());
          virtualSteps_ = null;
        }
        return virtualStepsBuilder_;
      }
      @java.lang.Override
      public final Builder setUnknownFields(
          final com.google.protobuf.UnknownFieldSet unknownFields) {
        // Delegates to the base class; the final override only fixes the return type to this
        // Builder.
        return super.setUnknownFields(unknownFields);
      }

      @java.lang.Override
      public final Builder mergeUnknownFields(
          final com.google.protobuf.UnknownFieldSet unknownFields) {
        return super.mergeUnknownFields(unknownFields);
      }

      // @@protoc_insertion_point(builder_scope:sfc.protobuf.PersistedChartPB)
    }

    // @@protoc_insertion_point(class_scope:sfc.protobuf.PersistedChartPB)
    private static final com.garvozo.sfc.protocolbuffers.PersistedChartProto.PersistedChartPB DEFAULT_INSTANCE;
    static {
      // Built once by the no-arg constructor, with every field empty and no presence bits.
      // newBuilder starts from it, and mergeFrom compares against it by identity as a fast path.
      DEFAULT_INSTANCE = new com.garvozo.sfc.protocolbuffers.PersistedChartProto.PersistedChartPB();
    }

    public static com.garvozo.sfc.protocolbuffers.PersistedChartProto.PersistedChartPB getDefaultInstance() {
      // Callers get the shared empty record. It is the value the getters of other messages return
      // for an unset PersistedChartPB field.
      return DEFAULT_INSTANCE;
    }

    private static final com.google.protobuf.Parser<PersistedChartPB>
        PARSER = new com.google.protobuf.AbstractParser<PersistedChartPB>() {
      @java.lang.Override
      public PersistedChartPB parsePartialFrom(
          com.google.protobuf.CodedInputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws com.google.protobuf.InvalidProtocolBufferException {
        // Fills a fresh builder and returns buildPartial, so parsing never runs the initialization
        // check that build would.
        Builder builder = newBuilder();
        try {
          builder.mergeFrom(input, extensionRegistry);
        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
          // Attaches the partly filled message to the protocol error, so a caller can inspect what
          // was read before the failure.
          throw e.setUnfinishedMessage(builder.buildPartial());
        } catch (com.google.protobuf.UninitializedMessageException e) {
          // Converts an uninitialized-message error into the protocol exception type the parser
          // declares, again with the partial message attached.
          throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
        } catch (java.io.IOException e) {
          // Wraps any other I/O failure the same way, so parsePartialFrom only throws
          // InvalidProtocolBufferException.
          throw new com.google.protobuf.InvalidProtocolBufferException(e)
              .setUnfinishedMessage(builder.buildPartial());
        }
        return builder.buildPartial();
      }
    };

    public static com.google.protobuf.Parser<PersistedChartPB> parser() {
      // Exposes the single shared parser, so other messages can parse nested PersistedChartPB
      // values with it.
      return PARSER;
    }

    @java.lang.Override
    public com.google.protobuf.Parser<PersistedChartPB> getParserForType() {
      return PARSER;
    }

    @java.lang.Override
    public com.garvozo.sfc.protocolbuffers.PersistedChartProto.PersistedChartPB getDefaultInstanceForType() {
      // Same shared empty instance that getDefaultInstance returns.
      return DEFAULT_INSTANCE;
    }

  }

  /**
   * Assigned once in the static block below. The getDescriptor and internalGetFieldAccessorTable
   * calls in the message and builder all read these.
   */
  private static final com.google.protobuf.Descriptors.Descriptor
    internal_static_sfc_protobuf_PersistedChartPB_descriptor;
  private static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_sfc_protobuf_PersistedChartPB_fieldAccessorTable;

  public static com.google.protobuf.Descriptors.FileDescriptor
      getDescriptor() {
    // Returns the file descriptor built in the static block. Other files that import this one pass
    // it as a dependency.
    return descriptor;
  }
  private static  com.google.protobuf.Descriptors.FileDescriptor
      descriptor;
  static {
    // Serialized form of this file's descriptor, split across string pieces.
    // internalBuildGeneratedFileFrom parses it and links it against the dependency descriptors
    // listed next.
    java.lang.String[] descriptorData = {
      "\n\"sfc/protobuf/persisted_chart.proto\022\014sf" +
      "c.protobuf\032!common/protobuf/resource_id." +
      "proto\032#metro/protobuf/generic_object.pro" +
      "to\032\030metro/protobuf/map.proto\032\026chart_state" +
      "_enum.proto\032\024py_chart_scope.proto\"\277\003\n\020Pe" +
      "rsistedChartPB\022+\n\ninstanceId\030\001 \001(\0132\027.met" +
      "ro.protobuf.UUID_PB\0221\n\nresourceId\030\002 \001(\0132" +
      "\035.common.protobuf.ResourceIdPB\0222\n\021curren" +
      "tElementIds\030\003 \003(\0132\027.metro.protobuf.UUID_P" +
      "B\0220\n\nchartScope\030\004 \001(\0132\034.sfc.protobuf.PyC" +
      "hartScopePB\022,\n\relementStatus\030\005 \001(\0132\025.met" +
      "ro.protobuf.MapPB\022\021\n\tchartPath\030\006 \001(\t\022\021\n\t" +
      "startedBy\030\007 \001(\t\0222\n\nchartState\030\010 \001(\0162\036.sf" +
      "c.protobuf.ChartStateEnumPb\0220\n\021enclosing" +
      "ChartMap\030\t \001(\0132\025.metro.protobuf.MapPB\022+\n" +
      "\014virtualSteps\030\n \001(\0132\025.metro.protobuf.Map" +
      "PBBB\n+com.garvozo.sfc.protoco" +
      "lbuffersB\023PersistedChartProtob\006proto3"
    };
    // The dependency array holds the descriptors of the imported files. Their message and enum
    // types must resolve before the field types of PersistedChartPB can be linked.
    descriptor = com.google.protobuf.Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new com.google.protobuf.Descriptors.FileDescriptor[] {
          com.garvozo.ignition.common.protocolbuffers.ResourceIdProto.getDescriptor(),
          com.garvozo.metro.protocolbuffers.GenericObjectProto.getDescriptor(),
          com.garvozo.metro.protocolbuffers.MapProto.getDescriptor(),
          com.garvozo.sfc.rpc.proto.gen.ChartStateEnumProto.getDescriptor(),
          com.garvozo.sfc.rpc.proto.gen.PyChartScopeProto.getDescriptor(),
        });
    // Takes the file's first message type as this message's descriptor.
    internal_static_sfc_protobuf_PersistedChartPB_descriptor =
      getDescriptor().getMessageTypes().get(0);
    // The names are the camel-case stems of the accessors in field-number order. Each must match
    // methods such as getChartPath and setChartPath, or reflective access through the table fails.
    internal_static_sfc_protobuf_PersistedChartPB_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_sfc_protobuf_PersistedChartPB_descriptor,
        new java.lang.String[] { "InstanceId", "ResourceId", "CurrentElementIds", "ChartScope", "ElementStatus", "ChartPath", "StartedBy", "ChartState", "EnclosingChartMap", "VirtualSteps", });
    // Calls getDescriptor on each dependency once more, which forces those classes to finish their
    // own static setup.
    com.garvozo.ignition.common.protocolbuffers.ResourceIdProto.getDescriptor();
    com.garvozo.metro.protocolbuffers.GenericObjectProto.getDescriptor();
    com.garvozo.metro.protocolbuffers.MapProto.getDescriptor();
    com.garvozo.sfc.rpc.proto.gen.ChartStateEnumProto.getDescriptor();
    com.garvozo.sfc.rpc.proto.gen.PyChartScopeProto.getDescriptor();
  }

  // @@protoc_insertion_point(outer_class_scope)
}
