package expo.modules.nativehelper

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Type provider for a String parameter.
 */
object StringTypeProvider6 : () -> KType {
  /**
   * typeOf yields non-nullable String, which is a different KType from String?.
   */
  override fun invoke(): KType = typeOf<String>()
}
