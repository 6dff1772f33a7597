// A plain stand-in for the Suntech ELD USB library, written from its callers in this project.
package com.suntechint.library.infrastructure.models;

public interface IStMessage {
}
