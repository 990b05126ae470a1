package com.dorlevik.bluetooth
