package com.ixderio;
