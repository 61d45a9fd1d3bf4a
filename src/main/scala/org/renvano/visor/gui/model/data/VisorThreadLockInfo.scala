package org.renvano.visor.gui.model.data

import java.lang.management.LockInfo

/**
 * Thread lock info object.
 *
 * @param className Class name.
 * @param identityHashCode Identity hash code.
 */
@SerialVersionUID(4988077502997975764L)
class VisorThreadLockInfo(
    val className: String,
    val identityHashCode: Int
) extends Serializable {
    // The class name is required, because toString would otherwise print "null@..." instead of a
    // type name.
    assert(className != null)

    /**
     * String presentation of lock info object.
     */
    override def toString =
        // Same form as Object.toString. For example, class "java.lang.Object" with hash 255 prints
        // "java.lang.Object@ff".
        className + '@' + Integer.toHexString(identityHashCode)
}

/**
 * Lock info companion object.
 */
object VisorThreadLockInfo extends Serializable {
    /**
     * Static constructor.
     *
     * @param li Lock info.
     */
    def apply(li: LockInfo): VisorThreadLockInfo = {
        assert(li != null)

        new VisorThreadLockInfo(li.getClassName, li.getIdentityHashCode)
    }
}
