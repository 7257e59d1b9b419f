package expo.modules.nativehelper

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Type provider for an Int parameter.
 */
object IntTypeProvider8 : () -> KType {
  /**
   * typeOf yields non-nullable Int, which is a different KType from Int?.
   */
  override fun invoke(): KType = typeOf<Int>()
}
