/*
 * An IOException that carries an integer status along with its message.
 */
package com.fenvero.app

import java.io.IOException

class CustomerAccountError(val status: Int, message: String) : IOException(message)
