#!/usr/bin/env bash
# The stand-in device's user bradatia: a system user of this machine, so that ~bradatia resolves in
# the device's shell (stubs/backend/backend.py runs it here) and the home is /home/bradatia, where
# the app asks for the actions config. The backend fills the home from stubs/backend/bradatia-home.
# Needs root the first time; does nothing when the user is there.
set -euo pipefail
id -u bradatia >/dev/null 2>&1 || useradd --create-home --home-dir /home/bradatia bradatia
