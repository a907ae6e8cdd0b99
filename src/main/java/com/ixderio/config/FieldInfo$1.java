package com.ixderio.config;

/* package-private */class FieldInfo$1 {
}
