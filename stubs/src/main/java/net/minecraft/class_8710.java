// Stand-in for Minecraft's CustomPayload (class_8710) and CustomPayload.Id (class_9154); not served by any
// registry. Only what the mod calls. Id is a record, so two ids of one channel are equal (map keys).
package net.minecraft;

public interface class_8710 {
    /** getId */
    class_9154<? extends class_8710> method_56479();

    /** CustomPayload.Id: the channel identifier of a payload type. */
    record class_9154<T extends class_8710>(class_2960 comp_2242) {
        @Override
        public String toString() {
            return String.valueOf(comp_2242);
        }
    }
}
