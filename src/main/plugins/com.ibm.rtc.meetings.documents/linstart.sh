#!/bin/bash
# Start script of the office suite that converts meeting documents (template: the client writes it
# to the home folder with SymphonyInstallPath/ filled in). Starts the office without
# a window, taking UNO connections on 127.0.0.1:8101 only; Debian's LibreOffice serves where the
# install folder has none.
OFFICE=SymphonyInstallPath/program/soffice
[ -x "$OFFICE" ] || OFFICE=soffice
exec "$OFFICE" --headless --invisible --nologo --norestore --nodefault "--accept=socket,host=127.0.0.1,port=8101;urp;" -env:UserInstallation=file://$HOME/.rtc-office
