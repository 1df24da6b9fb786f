package com.fenvero.app
